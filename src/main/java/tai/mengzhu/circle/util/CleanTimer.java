/*
 * Drives repeated vibration with one Runnable posted on the main looper. Each tick vibrates for
 * half the period and, in loop mode, posts itself again one period later. start clears any pending
 * tick before it posts, so two calls do not run two loops. cancel both drops the pending tick and
 * stops a vibration that is under way.
 */
package tai.mengzhu.circle.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;

import tai.mengzhu.circle.App;

/**
 * Vibrates the device once every period, on the main looper.
 */
public class CleanTimer {
    private final long periodMs;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Vibrator vibrator = (Vibrator) App.getContext().getSystemService(Context.VIBRATOR_SERVICE);
    private boolean loop;
    private boolean force;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Half the period vibrates, the other half rests.
            int amplitude = force ? 255 : VibrationEffect.DEFAULT_AMPLITUDE;
            // A periodMs of 300 vibrates for 150 ms and then rests for 150 ms; Math.max turns a
            // period of 0 or 1 ms into a 1 ms vibration rather than one of length zero.
            vibrator.vibrate(VibrationEffect.createOneShot(Math.max(1, periodMs / 2), amplitude));
            if (loop) {
                handler.postDelayed(this, periodMs);
            }
        }
    };

    public CleanTimer(long periodMs) {
        this.periodMs = periodMs;
    }

    /**
     * loop: repeat until cancel, else vibrate once. force: full amplitude.
     */
    public void setMode(boolean loop, boolean force) {
        // tick reads these fields every time it runs, so a new mode takes effect from the next
        // tick of a running loop.
        this.loop = loop;
        this.force = force;
    }

    public void start() {
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void cancel() {
        handler.removeCallbacks(tick);
        vibrator.cancel();
    }
}
