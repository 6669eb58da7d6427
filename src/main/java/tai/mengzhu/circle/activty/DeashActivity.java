/*
 * Runs a repeating CleanTimer whose interval follows a seek bar, and one button starts and stops
 * it. The seek bar sets rate, and updateRateText and startTimer both derive the same millisecond
 * value from it. While cleaning runs, each progress change replaces the timer so the new interval
 * applies at once. onDestroy cancels any timer still left.
 */
package tai.mengzhu.circle.activty;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.sgs.hsaz.kwr.R;

import tai.mengzhu.circle.ad.AdActivity;
import tai.mengzhu.circle.util.CleanTimer;

public class DeashActivity extends AdActivity {
    @BindView(R.id.seekBar)
    SeekBar seekBar;
    @BindView(R.id.curRate)
    TextView curRate;
    @BindView(R.id.topBar)
    QMUITopBarLayout topBar;
    @BindView(R.id.startBtn)
    TextView startBtn;
    private CleanTimer timer;
    /**
     * Seek bar progress. Until the bar moves it is 10, which gives 10 * 20 + 100 = 300 ms.
     */
    private int rate = 10;
    private boolean running;

    private void onBackClicked(View v) {
        finish();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_deashing;
    }

    /**
     * The old timer is cancelled first, so at most one CleanTimer runs at a time.
     */
    private void startTimer(boolean loop, boolean force) {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // Progress 0 gives 100 ms, and each further step adds 20 ms.
        int ms = rate * 20 + 100;
        timer = new CleanTimer(ms);
        timer.setMode(loop, force);
        timer.start();
    }

    private void updateRateText() {
        int ms = rate * 20 + 100;
        curRate.setText(ms + "");
    }


    @Override
    protected void initViews() {
        topBar.setTitle("手机清灰");
        topBar.addLeftImageButton(R.mipmap.icon_back_white, R.id.qmui_topbar_item_left_back)
                .setOnClickListener(v -> onBackClicked(v));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                rate = progress;
                updateRateText();
                // Only a running timer is replaced; when stopped, the new rate takes effect on the
                // next start.
                if (running) {
                    startTimer(true, true);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    @OnClick(R.id.startBtn)
    public void OnClick(View v) {
        toggleClean();
    }

    protected void toggleClean() {
        // The flipped flag decides both the timer action and the button label.
        running = !running;
        if (running) {
            startTimer(true, true);
            startBtn.setText("停止");
        } else {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            startBtn.setText("开始清理");
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling here keeps the timer from running on after the activity is gone.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
