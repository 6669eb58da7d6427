// Stand-in for the videoeffect library's VideoComposer: writes srcPath to destPath through the
// filter's ffmpeg -vf expression, using the ffmpeg binary on the PATH.
package com.marvhong.videoeffect.composer;

import com.marvhong.videoeffect.filter.VideoFilter;

import io.microshow.rxffmpeg.FFmpegProcess;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class VideoComposer {

    /** All callbacks come from the composer's worker thread. */
    public interface Listener {
        /** progress is 0..1. */
        void onProgress(double progress);

        void onCompleted();

        void onFailed(Exception exception);
    }

    private final ComposerParams params;
    private Listener listener;
    private FFmpegProcess process;
    private boolean released;

    public VideoComposer(ComposerParams params) {
        this.params = params;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Starts composing on a worker thread; the params are read now. */
    public void start() {
        String src = params.srcPath;
        String dest = params.destPath;
        VideoFilter filter = params.filter;
        Listener callback = listener;
        List<String> args = new ArrayList<>();
        args.add("-i");
        args.add(String.valueOf(src));
        String expression = filter == null ? null : filter.getExpression();
        if (expression != null) {
            args.add("-vf");
            args.add(expression);
        }
        // yuv420p keeps the output playable by Android's decoders whatever the filter outputs.
        args.add("-pix_fmt");
        args.add("yuv420p");
        args.add(String.valueOf(dest));
        FFmpegProcess run = new FFmpegProcess(args.toArray(new String[0]), 0);
        synchronized (this) {
            if (released) {
                return;
            }
            process = run;
        }
        Thread worker = new Thread(() -> {
            if (src == null || dest == null) {
                if (callback != null) {
                    callback.onFailed(new IllegalArgumentException("srcPath and destPath are required"));
                }
                return;
            }
            boolean ok = run.runTo(dest, (fraction, timeUs) -> {
                if (callback != null) {
                    callback.onProgress(fraction);
                }
            });
            if (run.isCancelled()) {
                // Released: the partial file is gone; stay silent.
                return;
            }
            if (ok) {
                if (callback != null) {
                    callback.onCompleted();
                }
            } else {
                if (callback != null) {
                    callback.onFailed(new IOException("ffmpeg failed: " + run.getLastMessage()));
                }
            }
        }, "VideoComposer");
        worker.setDaemon(true);
        worker.start();
    }

    /** Stops a running compose; no listener call follows. */
    public void release() {
        FFmpegProcess running;
        synchronized (this) {
            released = true;
            running = process;
        }
        if (running != null) {
            running.cancel();
        }
    }
}
