// Stand-in for the EpMedia library's EpEditor: runs video edits with the ffmpeg binary on the
// PATH on a worker thread.
package VideoHandle;

import io.microshow.rxffmpeg.FFmpegProcess;

import java.util.ArrayList;
import java.util.List;

public class EpEditor {

    private EpEditor() {
    }

    /** Where exec() writes its result. */
    public static class OutputOption {

        final String outPath;

        public OutputOption(String outPath) {
            this.outPath = outPath;
        }
    }

    /** Writes the video with its edits to output; the listener is called from a worker thread. */
    public static void exec(EpVideo video, OutputOption output, OnEditorListener listener) {
        List<String> args = new ArrayList<>();
        args.add("-i");
        args.add(String.valueOf(video.path));
        if (!video.filters.isEmpty()) {
            args.add("-vf");
            args.add(String.join(",", video.filters));
            args.add("-pix_fmt");
            args.add("yuv420p");
        }
        args.add("-c:a");
        args.add("copy");
        args.add(String.valueOf(output.outPath));
        run(args.toArray(new String[0]), 0, output.outPath, listener);
    }

    /**
     * Runs "ffmpeg -y" plus cmd split on spaces (paths must not contain spaces). durationUs is
     * the expected output length in microseconds for progress (0: taken from the input).
     */
    public static void execCmd(String cmd, long durationUs, OnEditorListener listener) {
        run(cmd.trim().split(" +"), durationUs, null, listener);
    }

    // outPath, when known, must exist afterwards; a failed run deletes it.
    private static void run(String[] args, long durationUs, String outPath, OnEditorListener listener) {
        FFmpegProcess process = new FFmpegProcess(args, durationUs);
        Thread worker = new Thread(() -> {
            FFmpegProcess.ProgressListener progress = (fraction, timeUs) -> {
                if (listener != null) {
                    listener.onProgress((float) fraction);
                }
            };
            boolean ok = outPath != null ? process.runTo(outPath, progress) : process.run(progress);
            if (listener != null) {
                if (ok) {
                    listener.onSuccess();
                } else {
                    listener.onFailure();
                }
            }
        }, "EpEditor");
        worker.setDaemon(true);
        worker.start();
    }
}
