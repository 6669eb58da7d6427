package tai.mengzhu.circle.activty;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.b.b;
import butterknife.b.c;

import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.sgs.hsaz.kwr.R;

/**
 * Binds the four fields and sends startBtn clicks to DeashActivity.OnClick.
 */
public class DeashActivity_ViewBinding implements Unbinder {
    @UiThread
    public DeashActivity_ViewBinding(DeashActivity target, View source) {
        target.topBar = c.c(source, R.id.topBar, "field 'topBar'", QMUITopBarLayout.class);
        target.seekBar = c.c(source, R.id.seekBar, "field 'seekBar'", SeekBar.class);
        target.curRate = c.c(source, R.id.curRate, "field 'curRate'", TextView.class);
        View view;
        // One lookup of the startBtn view serves both the field and the click listener. Every tap
        // reaches OnClick, which flips the running state, so taps alternate between start and
        // stop.
        view = c.b(source, R.id.startBtn, "field 'startBtn' and method 'OnClick'");
        target.startBtn = c.a(view, R.id.startBtn, "field 'startBtn'", TextView.class);
        view.setOnClickListener(new b() {
            @Override
            public void a(View clicked) {
                target.OnClick(clicked);
            }
        });
    }
}
