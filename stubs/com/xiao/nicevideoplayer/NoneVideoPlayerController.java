// Stand-in for the NiceVideoPlayer library's UI-less controller: receives player states and
// drives a progress timer on the main thread.
package com.xiao.nicevideoplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public abstract class NoneVideoPlayerController extends FrameLayout {

    private static final long PROGRESS_INTERVAL_MS = 300;

    /** Set by NiceVideoFilterPlayer.setController. */
    protected NiceVideoFilterPlayer mNiceVideoPlayer;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable progressTick = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            handler.postDelayed(this, PROGRESS_INTERVAL_MS);
        }
    };

    public NoneVideoPlayerController(Context context) {
        super(context);
    }

    /** -1 error, 1 preparing, 2 prepared, 3 playing, 4 paused, 7 completed, 8 video size known. */
    protected abstract void onPlayStateChanged(int playState);

    /** Called by the progress timer on the main thread. */
    protected abstract void updateProgress();

    /** Calls updateProgress() now and then every 300 ms until cancelled. */
    protected void startUpdateProgressTimer() {
        handler.removeCallbacks(progressTick);
        handler.post(progressTick);
    }

    protected void cancelUpdateProgressTimer() {
        handler.removeCallbacks(progressTick);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        cancelUpdateProgressTimer();
    }
}
