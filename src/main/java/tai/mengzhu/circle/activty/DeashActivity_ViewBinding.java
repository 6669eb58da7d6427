/*
 * Binds DeashActivity's four view fields and routes clicks on startBtn to its OnClick method;
 * unbind clears the fields and that listener. The start button is looked up once and serves both
 * as the field and as the click source.
 */
package tai.mengzhu.circle.activty;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.sgs.hsaz.kwr.R;

public class DeashActivity_ViewBinding implements Unbinder {
    private DeashActivity target;
    /**
     * Kept so unbind can detach the click listener after the target is released.
     */
    private View startBtnView;

    @UiThread
    public DeashActivity_ViewBinding(DeashActivity target, View source) {
        this.target = target;
        target.topBar = Utils.findRequiredViewAsType(source, R.id.topBar, "field 'topBar'", QMUITopBarLayout.class);
        target.seekBar = Utils.findRequiredViewAsType(source, R.id.seekBar, "field 'seekBar'", SeekBar.class);
        target.curRate = Utils.findRequiredViewAsType(source, R.id.curRate, "field 'curRate'", TextView.class);
        View view;
        view = Utils.findRequiredView(source, R.id.startBtn, "field 'startBtn' and method 'OnClick'");
        startBtnView = view;
        target.startBtn = Utils.castView(view, R.id.startBtn, "field 'startBtn'", TextView.class);
        // ButterKnife's DebouncingOnClickListener ignores repeat clicks that come too soon after
        // an accepted one, so a quick double tap does not toggle cleaning on and then off.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.OnClick(clicked);
            }
        });
    }

    @Override
    public void unbind() {
        DeashActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;
        target.topBar = null;
        target.seekBar = null;
        target.curRate = null;
        target.startBtn = null;
        // Removing the listener stops it from calling into the activity once the bindings are
        // cleared.
        startBtnView.setOnClickListener(null);
        startBtnView = null;
    }
}
