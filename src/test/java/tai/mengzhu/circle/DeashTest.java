/*
 * Robolectric tests for DeashActivity. They click startBtn and move seekBar while advancing the
 * paused main looper by set amounts, then check the button text, the curRate label and whether the
 * shadow vibrator is on.
 */
package tai.mengzhu.circle;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Vibrator;
import android.widget.*;

import com.sgs.hsaz.kwr.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVibrator;

import java.time.Duration;

import tai.mengzhu.circle.activty.DeashActivity;

@RunWith(RobolectricTestRunner.class)
public class DeashTest {
    /**
     * JUnit builds a new instance for each test, so every test gets a freshly started screen.
     */
    private final ActivityController<DeashActivity> screen = Robolectric.buildActivity(DeashActivity.class).setup();
    private final ShadowVibrator vibrator = shadowOf(screen.get().getSystemService(Vibrator.class));
    private final TextView button = screen.get().findViewById(R.id.startBtn);

    @Test
    public void startVibratesEveryPeriodUntilStopped() {
        click();
        assertEquals("停止", button.getText());
        assertTrue(vibrator.isVibrating());
        // Fixes the timing: the vibration is off 200 ms after start and on again by 350 ms.
        after(200);
        assertFalse(vibrator.isVibrating());
        after(150);
        assertTrue(vibrator.isVibrating());
        click();
        assertEquals("开始清理", button.getText());
        assertFalse(vibrator.isVibrating());
        // Nothing starts again after stopping, even 900 ms later.
        after(900);
        assertFalse(vibrator.isVibrating());
    }

    @Test
    public void sliderRestartsOnlyWhileRunningAndLeavingStops() {
        SeekBar bar = screen.get().findViewById(R.id.seekBar);
        TextView rate = screen.get().findViewById(R.id.curRate);
        // At progress 0 the label reads 100, and moving the slider while stopped does not start
        // any vibration.
        bar.setProgress(0);
        after(10);
        assertEquals("100", rate.getText());
        assertFalse(vibrator.isVibrating());
        click();
        bar.setProgress(50);
        // At progress 50 the label reads 1100; while running, the vibration is off at 700 ms and
        // on again by 1200 ms.
        after(0);
        assertEquals("1100", rate.getText());
        after(700);
        assertFalse(vibrator.isVibrating());
        after(500);
        assertTrue(vibrator.isVibrating());
        // Destroying the screen must end the loop, which is checked 1100 ms later.
        screen.pause().stop().destroy();
        after(1100);
        assertFalse(vibrator.isVibrating());
    }

    private void click() {
        button.performClick();
        after(0);
    }

    private void after(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
