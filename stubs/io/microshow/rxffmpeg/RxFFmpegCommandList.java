// Stand-in for the RxFFmpeg library's RxFFmpegCommandList: collects ffmpeg arguments.
package io.microshow.rxffmpeg;

import java.util.ArrayList;
import java.util.List;

public class RxFFmpegCommandList {

    private final List<String> args = new ArrayList<>();

    /** Adds one argument (not split on spaces). */
    public RxFFmpegCommandList append(String arg) {
        args.add(arg);
        return this;
    }

    /** The arguments in order, without the "ffmpeg" program name. */
    public String[] build() {
        // Unlike the library's list, which already starts with "ffmpeg" and "-y", this one starts
        // empty.
        return args.toArray(new String[0]);
    }
}
