// Stand-in for the videoeffect library's composer parameters: what VideoComposer reads.
package com.marvhong.videoeffect.composer;

import com.marvhong.videoeffect.filter.VideoFilter;

public class ComposerParams {

    /** Input video file. */
    public String srcPath;
    /** Output file; the caller sets it before composing. */
    public String destPath;
    /** Filter to burn in; null means none. */
    public VideoFilter filter;
}
