/*
 * Starts one new thread per call. The thread opens the video with MediaMetadataRetriever, reads
 * its duration, and passes one frame for each whole second to the callback. The retriever is
 * released in finally, whether or not reading succeeds.
 */
package tai.mengzhu.circle.util;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

/**
 * Takes one frame a second of a video, off the UI thread.
 */
public class VideoFrameUtils {
    public interface FrameCallback {
        void onFrame(Bitmap bitmap);
    }

    /**
     * Calls back on the worker thread, once per frame, in order.
     */
    public static void getFrames(String path, FrameCallback callback) {
        new Thread(() -> {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                long durationMs = duration == null ? 0 : Long.parseLong(duration);
                // A 2500 ms video asks for frames at 0, 1000 and 2000 ms; a missing duration gives
                // 0, and then no frames are taken.
                for (long ms = 0; ms < durationMs; ms += 1000) {
                    // getFrameAtTime takes microseconds, hence ms * 1000. CLOSEST_SYNC picks the
                    // nearest sync frame, so two seconds can give the same picture.
                    Bitmap frame = retriever.getFrameAtTime(ms * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                    if (frame != null) {
                        callback.onFrame(frame);
                    }
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                try {
                    retriever.release();
                } catch (Exception ignored) {
                }
            }
        }).start();
    }
}
