// Stand-in for the videoeffect library's filter types: each maps to an ffmpeg -vf expression.
package com.marvhong.videoeffect.filter;

public enum FilterType {
    NONE(null),
    GRAY("hue=s=0"),
    SEPIA("colorchannelmixer=.393:.769:.189:0:.349:.686:.168:0:.272:.534:.131"),
    INVERT("negate"),
    VIGNETTE("vignette=PI/4"),
    SHARPEN("unsharp=5:5:1.5"),
    WARM("colorbalance=rs=.15:rm=.15:rh=.1:bs=-.15:bm=-.15:bh=-.1");

    // The -vf expression; null for NONE.
    final String expression;

    FilterType(String expression) {
        this.expression = expression;
    }
}
