// Stand-in for the videoeffect library's filter object: a FilterType and its ffmpeg expression.
package com.marvhong.videoeffect.filter;

public class VideoFilter {

    private final FilterType type;

    VideoFilter(FilterType type) {
        this.type = type;
    }

    public FilterType getType() {
        return type;
    }

    /** The ffmpeg -vf expression, or null when nothing is to be applied. */
    public String getExpression() {
        return type.expression;
    }
}
