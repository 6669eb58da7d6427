// Stand-in for the NiceVideoPlayer library's NiceUtil: time formatting, as the media picker
// stand-in's TimeUtils does it.
package com.xiao.nicevideoplayer;

import com.quexin.pickmedialib.util.TimeUtils;

public final class NiceUtil {

    private NiceUtil() {
    }

    /** Milliseconds to "mm:ss", or "hh:mm:ss" from one hour on; negatives count as 0. */
    public static String formatTime(long ms) {
        return TimeUtils.formatTime(ms);
    }
}
