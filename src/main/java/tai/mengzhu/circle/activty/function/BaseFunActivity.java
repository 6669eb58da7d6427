/*
 * Base screen for single-video function pages. It reads a video path from the launching intent and
 * sets up a top bar: the back button closes the screen, and the export button asks for
 * write-storage permission before calling the subclass's processVideo. createProcessCallback
 * builds the editor listener that subclasses hand to their processing job. That listener moves to
 * the UI thread to hide loading, refresh the gallery and show a result toast. A shared executor
 * field sends a repeating 50 ms tick to the main looper and is restarted through resetExecutor.
 */
package tai.mengzhu.circle.activty.function;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.annotation.NonNull;

import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.quexin.pickmedialib.FileUtils;
import com.quexin.pickmedialib.util.MediaUtils;
import com.quexin.pickmedialib.util.permission.PermissionHelper;
import com.sgs.hsaz.kwr.R;

import VideoHandle.OnEditorListener;

import android.Manifest;

import java.io.File;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import tai.mengzhu.circle.ad.AdActivity;

/**
 * 功能拓展：视频基类 内置了点击事件和主线程定时刷新，具体的视频时间进度表现子类自己写
 */
public abstract class BaseFunActivity extends AdActivity {

	/**
	 * Only checkVideoPath fills this, so it stays null until that method has run.
	 */
	protected String videoPath;
	/**
	 * Each startRefreshTimer or resetExecutor(false) call replaces this, and resetExecutor(true)
	 * leaves it null.
	 */
	protected ScheduledThreadPoolExecutor executor;

	/**
	 * 初始化视频处理界面顶部导航栏
	 *
	 * @param topBarLayout 导航栏布局
	 * @param title        导航栏标题
	 */

	protected void initTopBar(QMUITopBarLayout topBarLayout, String title) {
		topBarLayout.setTitle(title);
		topBarLayout
				.addLeftImageButton(R.mipmap.icon_back_white, R.id.qmui_topbar_item_left_back)
				.setOnClickListener(this::onBackClicked);
		topBarLayout
				.addRightImageButton(R.mipmap.ic_export, R.id.topbar_right_btn)
				.setOnClickListener(this::onExportClicked);
	}

	protected void initAdLayout(FrameLayout mFrameLayout, FrameLayout mFrameLayoutOpen) {
		showBannerAd(mFrameLayout, mFrameLayoutOpen);
	}

	private void onBackClicked(View v) {
		finish();
	}

	/**
	 * Returns false and finishes the screen when the "videoPath" extra is missing or empty, or
	 * names no existing file; callers should stop setting up when it returns false.
	 */
	protected boolean checkVideoPath() {
		videoPath = getIntent().getStringExtra("videoPath");
		if (TextUtils.isEmpty(videoPath) || !new File(videoPath).exists()) {
			Toast.makeText(mContext, "视频有误或不存在！", Toast.LENGTH_SHORT).show();
			finish();
			return false;
		}
		return true;
	}

	private void onExportClicked(View v) {
		requestPermissionAndProcess();
	}

	/**
	 * Success and failure are posted through runOnUiThread, so hiding the loading view and
	 * toasting happen on the UI thread whatever thread the editor reports from.
	 */
	protected OnEditorListener createProcessCallback(String savePath) {
		return new OnEditorListener() {

			@Override
			public void onProgress(float progress) {
				System.out.println("progress: " + progress);
			}

			@Override
			public void onSuccess() {
				System.out.println("onSuccess: ");
				runOnUiThread(() -> showSuccess(savePath));
			}

			@Override
			public void onFailure() {
				System.out.println("onFailure: ");
				runOnUiThread(() -> showFailure(savePath));
			}

			// On failure the output at savePath is deleted and the screen stays open; success
			// finishes the screen instead.
			private void showFailure(String savePath) {
				hideLoading();
				MediaUtils.refreshGallery(mContext, savePath);
				FileUtils.delete(savePath);
				showToast("处理失败，可能格式不支持或已处理过！");
			}

			private void showSuccess(String savePath) {
				hideLoading();
				MediaUtils.refreshGallery(mContext, savePath);
				showToast("保存成功~");
				finish();
			}
		};
	}

	/**
	 * Loops by seeking to 0 and restarting in the completion listener; playback begins at once.
	 */
	protected void playLoopVideo(VideoView videoView, String path) {
		videoView.setVideoPath(path);
		videoView.setOnCompletionListener(mp -> {
			videoView.seekTo(0);
			videoView.start();
		});
		videoView.start();
	}

	/**
	 * Denial does nothing, so processVideo runs only after WRITE_EXTERNAL_STORAGE is granted.
	 */
	protected void requestPermissionAndProcess() {
		PermissionHelper.request(mActivity, "", new PermissionHelper.Callback() {
			@Override
			public void onDenied() {
			}

			@Override
			public void onGranted() {
				processVideo();
			}
		}, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	protected abstract void processVideo();

	protected void startRefreshTimer() {
		// Shutting down any earlier executor first means calling this twice does not leave two
		// timers ticking; ticks start at once and repeat every 50 ms.
		resetExecutor(false);
		executor.scheduleAtFixedRate(this::sendRefreshTick, 0, 50, TimeUnit.MILLISECONDS);
	}

	/**
	 * Runs on an executor thread; the Handler is bound to the main looper, so handleMessage runs
	 * on the main thread, which is where a subclass overriding createRefreshHandler can touch
	 * views.
	 */
	private void sendRefreshTick() {
		createRefreshHandler().sendEmptyMessage(0);
	}

	protected Handler createRefreshHandler() {
		return new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(@NonNull Message msg) {
				super.handleMessage(msg);
				System.out.println("videoPlayRefresh: " + System.currentTimeMillis());
			}
		};
	}

	/**
	 * 关闭当前定时器；shutdownOnly 为 false 时重新创建一个新的定时器
	 */
	protected void resetExecutor(boolean shutdownOnly) {
		// The finally block creates the new two-thread executor even if shutdown threw, so
		// startRefreshTimer always has a non-null executor; with shutdownOnly true the field stays
		// null.
		try {
			if (executor != null) {
				executor.shutdown();
				executor = null;
			}
			if (shutdownOnly) {
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (!shutdownOnly) {
				executor = new ScheduledThreadPoolExecutor(2);
			}
		}
	}

}
