// Stand-in for the RxFFmpeg library's RxFFmpegSubscriber: receives the outcome of one ffmpeg run
// on the main thread.
package io.microshow.rxffmpeg;

public abstract class RxFFmpegSubscriber {

    private FFmpegProcess process;
    private boolean disposed;

    public abstract void onFinish();

    /** progress is 0..100, progressTime the processed media time in microseconds. */
    public abstract void onProgress(int progress, long progressTime);

    /** Not called by this stand-in: dispose() silences the subscriber instead. */
    public abstract void onCancel();

    public abstract void onError(String message);

    /** Kills the running ffmpeg and drops every callback still to come. */
    public void dispose() {
        FFmpegProcess running;
        synchronized (this) {
            disposed = true;
            running = process;
        }
        if (running != null) {
            running.cancel();
        }
    }

    synchronized boolean isDisposed() {
        return disposed;
    }

    // Binds the run to this subscriber; a disposed subscriber cancels it at once.
    void attach(FFmpegProcess run) {
        boolean alreadyDisposed;
        synchronized (this) {
            process = run;
            alreadyDisposed = disposed;
        }
        if (alreadyDisposed) {
            run.cancel();
        }
    }
}
