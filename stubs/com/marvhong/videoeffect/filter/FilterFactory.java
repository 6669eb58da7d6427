// Stand-in for the videoeffect library's FilterFactory: builds the filter for a FilterType.
package com.marvhong.videoeffect.filter;

public final class FilterFactory {

    private FilterFactory() {
    }

    /** A null type gives the NONE filter. */
    public static VideoFilter create(FilterType type) {
        return new VideoFilter(type == null ? FilterType.NONE : type);
    }
}
