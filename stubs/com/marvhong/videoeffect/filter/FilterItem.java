// Stand-in for the videoeffect library's filter list entry: display name, icon and type.
package com.marvhong.videoeffect.filter;

import com.marvhong.videoeffect.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class FilterItem {

    public final String name;
    /** Drawable resource id. */
    public final int icon;
    public final FilterType filterType;

    private FilterItem(String name, int icon, FilterType filterType) {
        this.name = name;
        this.icon = icon;
        this.filterType = filterType;
    }

    /** One item per FilterType, NONE first; a new mutable list on each call (adapters may edit it). */
    public static List<FilterItem> all() {
        return new ArrayList<>(Arrays.asList(
                new FilterItem("原图", R.drawable.filter_none, FilterType.NONE),
                new FilterItem("黑白", R.drawable.filter_gray, FilterType.GRAY),
                new FilterItem("怀旧", R.drawable.filter_sepia, FilterType.SEPIA),
                new FilterItem("反色", R.drawable.filter_invert, FilterType.INVERT),
                new FilterItem("暗角", R.drawable.filter_vignette, FilterType.VIGNETTE),
                new FilterItem("锐化", R.drawable.filter_sharpen, FilterType.SHARPEN),
                new FilterItem("暖色", R.drawable.filter_warm, FilterType.WARM)));
    }
}
