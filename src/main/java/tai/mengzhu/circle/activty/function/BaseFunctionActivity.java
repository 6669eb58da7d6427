/*
 * Base screen for video-processing pages that play a video in a NiceVideoFilterPlayer, with play,
 * mute and time controls, and run an FFmpeg job behind a modal progress dialog. initViews reads
 * the "Video" and "Videos" intent extras and finishes when neither gives usable input; otherwise
 * it wires the top bar and the player. Export pauses playback, then either calls onStartProcess
 * directly or shows a video ad whose onAdClosed later calls it. The subscriber from
 * createSubscriber feeds progress into the dialog and sends results to the overridable
 * onProcessFinish and onProcessError hooks. onDestroy disposes the subscriber, releases the player
 * and deletes the app cache path.
 */
package tai.mengzhu.circle.activty.function;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.quexin.pickmedialib.FileUtils;
import com.sgs.hsaz.kwr.R;
import com.xiao.nicevideoplayer.NiceVideoFilterPlayer;
import com.xiao.nicevideoplayer.NoneVideoPlayerController;
import com.xiao.nicevideoplayer.NiceUtil;

import io.microshow.rxffmpeg.RxFFmpegSubscriber;

import java.io.File;
import java.util.ArrayList;

import tai.mengzhu.circle.App;
import tai.mengzhu.circle.ad.AdActivity;
import tai.mengzhu.circle.ad.AdConfig;

@SuppressLint("SetTextI18n")
public abstract class BaseFunctionActivity extends AdActivity {

  /**
   * Set in initViews from the "Video" extra, or "" when that extra is absent.
   */
  private String videoPath = "";
  /**
   * Never null after initViews; a non-empty list lets the screen open even when the single path is
   * unusable.
   */
  protected ArrayList<String> videos;
  /**
   * Only the most recently created subscriber is kept, so onDestroy disposes just that one.
   */
  private RxFFmpegSubscriber subscriber;
  private QMUITopBarLayout topBar;
  private NiceVideoFilterPlayer videoPlayer;
  private Dialog progressDialog;
  private QMUIAlphaImageButton playButton;
  private QMUIAlphaImageButton voiceButton;
  private TextView timeView;
  /**
   * Volume restored when unmuting; setUpPlayer sets it, falling back to half the maximum when the
   * player starts at 0.
   */
  private int savedVolume;

  /**
   * Called from export when ads are disabled, or after the ad closes; the subclass starts its job
   * here.
   */
  public abstract void onStartProcess();

  protected void onProcessError(String message) {}

  protected void onProcessFinish(String savePath) {
  }

  protected final String getVideoPath() {
    return videoPath;
  }

  /**
   * Every terminal callback dismisses the dialog, but only onFinish and onError reach subclass
   * hooks; a cancel just closes the dialog.
   */
  protected final RxFFmpegSubscriber createSubscriber(String savePath) {
    return subscriber = new RxFFmpegSubscriber() {
      @Override
      public void onFinish() {
        dismissProgressDialog();
        onProcessFinish(savePath);
      }

      @Override
      public void onProgress(int progress, long progressTime) {
        updateProgress(progress);
      }

      @Override
      public void onCancel() {
        dismissProgressDialog();
      }

      @Override
      public void onError(String message) {
        dismissProgressDialog();
        onProcessError(message);
      }
    };
  }

  /**
   * The field is cleared even when the dialog is not showing, so the next progress report builds a
   * fresh dialog.
   */
  protected final void dismissProgressDialog() {
    if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.dismiss();
    }
    progressDialog = null;
  }

  /**
   * Passed to setAutoPlay, and also decides whether an error state deselects the play button.
   */
  protected boolean shouldAutoPlay() {
    return true;
  }

  /**
   * When false, initPlayer loads nothing, and the subclass must call setUpPlayer itself; that call
   * also wires the play and mute buttons.
   */
  protected boolean shouldPlayOnStart() {
    return true;
  }

  protected void onVideoPrepared() {}

  protected void onVideoCompleted() {}

  protected void onVideoError() {}

  @Override
  protected void onDestroy() {
    super.onDestroy();
    dismissProgressDialog();
    // Deletes the whole app cache path on every destroy, so files placed there do not outlive this
    // screen.
    FileUtils.delete(App.getContext().getCachePath());
    if (subscriber != null) {
      subscriber.dispose();
    }
    if (videoPlayer != null) {
      videoPlayer.release();
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    if (videoPlayer != null) {
      videoPlayer.pause();
    }
  }

  protected void onPlayerPaused() {}

  protected void onPlayerPlaying() {}

  /**
   * Null checks let layouts without a topBar still open, but then export is unavailable and
   * onAdClosed has nothing to post on.
   */
  private final void initTopBar() {
    topBar = (QMUITopBarLayout) findViewById(R.id.topBar);
    if (topBar != null) {
      ImageButton imageButton = topBar.addLeftImageButton(R.mipmap.back_white_icon, R.id.qmui_topbar_item_left_back);
      if (imageButton != null) {
        imageButton.setOnClickListener(new View.OnClickListener() {

          @Override
          public final void onClick(View it) {
            BaseFunctionActivity.this.finish();
          }
        });
      }
    }
    if (topBar != null) {
      ImageButton imageButton2 = topBar.addRightImageButton(R.mipmap.ic_export, R.id.topbar_right_btn);
      if (imageButton2 != null) {
        imageButton2.setOnClickListener(new View.OnClickListener() {

          @Override
          public final void onClick(View it) {
            // Pause playback before exporting
            if (playButton != null && playButton.isSelected()) {
              // performClick goes through the same listener as a user tap, which pauses the player
              // while the button is selected.
              playButton.performClick();
            }
            // With ads disabled, processing starts at once; otherwise the video ad is shown and
            // processing waits for onAdClosed.
            if (AdConfig.adDisabled) {
              BaseFunctionActivity.this.onStartProcess();
            } else {
              BaseFunctionActivity.this.showVideoAd();
            }

          }
        });
      }
    }
  }

  /**
   * Views are looked up by id and may be absent; every later use checks for null.
   */
  private final void initPlayer() {
    videoPlayer = (NiceVideoFilterPlayer) findViewById(R.id.video_player);
    voiceButton = (QMUIAlphaImageButton) findViewById(R.id.qib_voice);
    playButton = (QMUIAlphaImageButton) findViewById(R.id.qib_play);
    timeView = (TextView) findViewById(R.id.tv_time);
    if (videoPlayer != null) {
      videoPlayer.setController(new NoneVideoPlayerController(this) {
        @Override
        protected void onPlayStateChanged(int playerState) {
          // Player state codes map to button state and hooks: -1 and 7 stop the progress timer and
          // call onVideoError, 2 starts it and calls onVideoPrepared, 3 and 5 select the play
          // button, 4 and 6 deselect it, and 8 calls onVideoCompleted.
          switch (playerState) {
            case -1 :
            case 7 :
              cancelUpdateProgressTimer();
              // The play button is deselected on error only when auto-play is off.
              if (!BaseFunctionActivity.this.shouldAutoPlay()) {
                if (playButton != null) {
                  playButton.setSelected(false);
                }
              }
              BaseFunctionActivity.this.onVideoError();
              break;
            case 2 :
              // This timer drives updateProgress below, which writes "position/duration" into
              // timeView.
              startUpdateProgressTimer();
              BaseFunctionActivity.this.onVideoPrepared();
              break;
            case 3 :
            case 5 :
              if (playButton != null) {
                playButton.setSelected(true);
              }
              BaseFunctionActivity.this.onPlayerPlaying();
              break;
            case 4 :
            case 6 :
              if (playButton != null) {
                playButton.setSelected(false);
              }
              BaseFunctionActivity.this.onPlayerPaused();
              break;
            case 8 :
              BaseFunctionActivity.this.onVideoCompleted();
              break;
            default :
              break;
          }

        }

        @Override
        protected void updateProgress() {
          if (timeView != null) {
            String time = NiceUtil.formatTime(mNiceVideoPlayer.getCurrentPosition());
            timeView.setText(time + "/" + NiceUtil.formatTime(mNiceVideoPlayer.getDuration()));
          }
        }
      });
    }

    if (videoPlayer != null) {
      videoPlayer.setAutoPlay(BaseFunctionActivity.this.shouldAutoPlay());
    }
    if (BaseFunctionActivity.this.shouldPlayOnStart()) {
      // Mask 1 replaces the null path with videoPath before setUpPlayer runs.
      BaseFunctionActivity.playVideo$default(BaseFunctionActivity.this, null, 1, null);
    }
  }

  // Calls setUpPlayer, using videoPath when bit 1 of mask is set
  public static void playVideo$default(
      BaseFunctionActivity activity, String path, int mask, Object superCall
  ) {
    // A non-null superCall throws; every caller here passes null.
    if (superCall != null) {
      throw new UnsupportedOperationException(
          "Super calls with default arguments not supported in this target, function: playVideo"
      );
    } else {
      if ((mask & 1) != 0) {
        path = activity.videoPath;
      }

      activity.setUpPlayer(path);
    }
  }

  // Calls showProgress, using "" and 0 for the arguments whose bits are set in mask
  public static void showProgressDialog$default(
      BaseFunctionActivity activity, String title, int progress, int mask, Object superCall
  ) {
    if (superCall != null) {
      throw new UnsupportedOperationException(
          "Super calls with default arguments not supported in this target, function: showProgressDialog"
      );
    } else {
      // For example, updateProgress passes mask 1 with progress 45, so title becomes "" and
      // progress stays 45; only bit 2 would reset progress to 0.
      if ((mask & 1) != 0) {
        title = "";
      }

      if ((mask & 2) != 0) {
        progress = 0;
      }

      activity.showProgress(title, progress);
    }
  }

  @Override
  protected void initViews() {
    String video = getIntent().getStringExtra("Video");
    // A missing extra becomes "", so the length check below needs no null check.
    if (video == null) {
      video = "";
    }

    videoPath = video;
    ArrayList<String> videoList = getIntent().getStringArrayListExtra("Videos");
    if (videoList == null) {
      videoList = new ArrayList<>();
    }

    videos = videoList;
    // The screen closes only when the single path is unusable and the list is also empty.
    if (videoPath.length() == 0 || !(new File(videoPath)).exists()) {
      videoList = videos;

      if (videoList.isEmpty()) {
        Toast toast = Toast.makeText(this, "视频有误或不存在！", Toast.LENGTH_SHORT);
        toast.show();
        finish();
        return;
      }
    }

    initTopBar();
    initPlayer();
  }

  @Override
  protected void onAdClosed() {
    super.onAdClosed();
    // Posting to the topBar's queue runs onStartProcess on the UI thread after the ad-close
    // handling returns; this happens only when a topBar exists.
    if (topBar != null) {
      topBar.post(new Runnable() {

        @Override
        public final void run() {
          BaseFunctionActivity.this.onStartProcess();
        }
      });
    }
  }

  /**
   * Each call replaces both button listeners, and savedVolume is read just after setUpStart loads
   * the path.
   */
  protected final void setUpPlayer(String path) {
    if (videoPlayer != null) {
      videoPlayer.setUpStart(path);
    }

    savedVolume = videoPlayer != null ? videoPlayer.getVolume() : 0;
    // For example, a maximum of 15 and a starting volume of 0 give savedVolume 7 through integer
    // division, and the voice button starts selected to mark it muted.
    if (savedVolume == 0) {
      savedVolume = (videoPlayer != null ? videoPlayer.getMaxVolume() : 0) / 2;
      if (voiceButton != null) {
        voiceButton.setSelected(true);
      }
    }

    if (voiceButton != null) {
      voiceButton.setOnClickListener(new View.OnClickListener() {

        @Override
        public final void onClick(View it) {
          // A selected voice button means muted: clicking restores savedVolume, otherwise it sets
          // volume 0.
          if (it.isSelected()) {
            if (videoPlayer != null) {
              videoPlayer.setVolume(savedVolume);
            }

            it.setSelected(false);
          } else {
            if (videoPlayer != null) {
              videoPlayer.setVolume(0);
            }

            it.setSelected(true);
          }

        }
      });
    }

    if (playButton != null) {
      playButton.setOnClickListener(new View.OnClickListener() {

        @Override
        public final void onClick(View it) {
          // Pauses when isPlaying() or isPausedState() is true; otherwise calls startPlayback().
          if ((videoPlayer == null || !videoPlayer.isPlaying())
              && (videoPlayer == null || !videoPlayer.isPausedState())) {
            if (videoPlayer != null) {
              videoPlayer.startPlayback();
            }
          } else {
            videoPlayer.pause();
          }

        }
      });
    }

  }

  /**
   * Any existing dialog is dismissed first, so at most one progress dialog is open. Back and
   * outside touches cannot cancel it; only dismissProgressDialog closes it. An empty title leaves
   * the layout's own title text.
   */
  protected final void showProgress(String title, int progress) {
    dismissProgressDialog();

    progressDialog = new Dialog(mContext, R.style.CustomDialog);
    Dialog dialog = progressDialog;
    if (dialog != null) {
      dialog.setContentView(R.layout.dialog_progress);
    }

    // Title is read with length(), so a null title would throw; the default path substitutes "".
    if (title.length() > 0) {
      dialog = progressDialog;
      if (dialog != null) {
        TextView titleView = (TextView) dialog.findViewById(tai.mengzhu.circle.R.id.tv_title);
        if (titleView != null) {
          titleView.setText(title);
        }
      }
    }

    dialog = progressDialog;
    if (dialog != null) {
      ProgressBar progressBar = (ProgressBar) dialog.findViewById(tai.mengzhu.circle.R.id.progress_bar);
      if (progressBar != null) {
        progressBar.setProgress(progress);
      }
    }

    dialog = progressDialog;
    if (dialog != null) {
      dialog.setCanceledOnTouchOutside(false);
    }

    dialog = progressDialog;
    if (dialog != null) {
      dialog.setCancelable(false);
    }

    dialog = progressDialog;
    if (dialog != null) {
      dialog.show();
    }

  }

  /**
   * When no dialog is showing, as on the first report or after a cancel, a new untitled dialog
   * opens at this progress value.
   */
  protected final void updateProgress(int progress) {
    Dialog dialog = progressDialog;
    if (dialog != null && dialog.isShowing()) {
      dialog = progressDialog;
      if (dialog != null) {
        ProgressBar progressBar = (ProgressBar) dialog.findViewById(tai.mengzhu.circle.R.id.progress_bar);
        if (progressBar != null) {
          progressBar.setProgress(progress);
        }
      }

    } else {
      BaseFunctionActivity.showProgressDialog$default(this, null, progress, 1, null);
    }

  }
}
