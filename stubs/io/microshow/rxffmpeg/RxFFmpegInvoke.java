// Stand-in for the RxFFmpeg library's RxFFmpegInvoke: runs "ffmpeg -y <args>" on a worker
// thread and answers the subscriber on the main thread.
package io.microshow.rxffmpeg;

import android.os.Handler;
import android.os.Looper;

public class RxFFmpegInvoke {

    private static final RxFFmpegInvoke INSTANCE = new RxFFmpegInvoke();

    private RxFFmpegInvoke() {
    }

    public static RxFFmpegInvoke getInstance() {
        return INSTANCE;
    }

    /** Nothing runs until subscribe() is called on the result. */
    public Command runCommandRxJava(String[] args) {
        // The RxFFmpeg library returns an RxJava Flowable here; this stub returns a plain Command.
        return new Command(args);
    }

    /** A pending ffmpeg run. */
    public static final class Command {

        private final String[] args;

        Command(String[] args) {
            this.args = args.clone();
        }

        /** Starts the run; callbacks arrive on the main looper unless the subscriber is disposed. */
        public void subscribe(RxFFmpegSubscriber subscriber) {
            // Runs the ffmpeg program found on the PATH as a child process, unlike the library,
            // which runs its own bundled native ffmpeg.
            FFmpegProcess process = new FFmpegProcess(args, 0);
            subscriber.attach(process);
            Handler main = new Handler(Looper.getMainLooper());
            Thread worker = new Thread(() -> {
                boolean ok = process.run((fraction, timeUs) -> post(main, subscriber,
                        () -> subscriber.onProgress((int) Math.round(fraction * 100), timeUs)));
                if (ok) {
                    post(main, subscriber, subscriber::onFinish);
                } else {
                    String message = process.getLastMessage();
                    post(main, subscriber, () -> subscriber.onError(message));
                }
            }, "RxFFmpeg");
            worker.setDaemon(true);
            worker.start();
        }

        private static void post(Handler main, RxFFmpegSubscriber subscriber, Runnable callback) {
            main.post(() -> {
                if (!subscriber.isDisposed()) {
                    callback.run();
                }
            });
        }
    }
}
