/*
 * Base of every screen: onCreate sets the subclass layout, binds annotated views, and only then
 * calls initViews, so subclasses can use bound views there. It keeps at most one loading dialog at
 * a time and shows short tip dialogs that close themselves. The ad calls read AdConfig each time
 * they run.
 */
package tai.mengzhu.circle.ad;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.ButterKnife;

import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;

/**
 * Base of every screen: sets the layout, binds the views, then calls initViews.
 * The ads are a plain stand-in, as no ad network is linked: a banner is a placeholder view
 * reading "ad", and a video ad shows nothing and reports itself closed at once.
 */
public abstract class AdActivity extends AppCompatActivity {
    protected Context mContext;
    protected AppCompatActivity mActivity;
    private QMUITipDialog loadingDialog;

    protected abstract int getLayoutId();

    protected abstract void initViews();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        mActivity = this;
        setContentView(getLayoutId());
        // Binding has to follow setContentView, because the views are looked up in the layout that
        // was just set.
        ButterKnife.bind(this);
        initViews();
    }

    public void showLoading(String msg) {
        // Closes any earlier loading dialog first, so repeated calls do not leave an earlier
        // dialog on screen.
        hideLoading();
        loadingDialog = new QMUITipDialog.Builder(this)
                .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                .setTipWord(msg)
                .create();
        loadingDialog.show();
    }

    public void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    protected void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    protected void showNormalTip(View view, String msg) {
        showTip(view, QMUITipDialog.Builder.ICON_TYPE_INFO, msg);
    }

    protected void showErrorTip(View view, String msg) {
        showTip(view, QMUITipDialog.Builder.ICON_TYPE_FAIL, msg);
    }

    private void showTip(View view, int iconType, String msg) {
        QMUITipDialog dialog = new QMUITipDialog.Builder(this)
                .setIconType(iconType)
                .setTipWord(msg)
                .create();
        dialog.show();
        // The tip closes itself 1500 ms later through a message posted on the given view.
        view.postDelayed(dialog::dismiss, 1500);
    }

    protected boolean isAdEnabled() {
        // Read on every call, so a change to AdConfig.adDisabled takes effect on the next ad call.
        return !AdConfig.adDisabled;
    }

    /**
     * Stand-in banner: nothing when ads are off, otherwise a placeholder in the first container.
     */
    protected void showBannerAd(ViewGroup container, ViewGroup container2) {
        if (!isAdEnabled() || container == null) {
            return;
        }
        TextView banner = new TextView(this);
        banner.setText("ad");
        banner.setGravity(Gravity.CENTER);
        // Clearing the container first means a second call replaces the placeholder instead of
        // adding another one.
        container.removeAllViews();
        container.addView(banner, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Stand-in video ad: shows no ad and reports it closed at once.
     */
    protected void showVideoAd() {
        onAdClosed();
    }

    /**
     * Empty hook; an override runs synchronously inside showVideoAd, before that call returns.
     */
    protected void onAdClosed() {
    }

    /**
     * Hook for screens with slide-in panels; back calls it first.
     */
    protected void hideOpenPanel() {
    }

    @Override
    public void onBackPressed() {
        // Back always closes open panels and then runs the default handling, so one press both
        // closes a panel and leaves the screen.
        hideOpenPanel();
        super.onBackPressed();
    }
}
