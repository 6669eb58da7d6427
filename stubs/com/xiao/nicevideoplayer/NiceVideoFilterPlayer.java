// Stand-in for the NiceVideoPlayer library's filter player: a FrameLayout that plays one video
// with android.media.MediaPlayer into a TextureView and reports states to its controller.
// The chosen filter is only stored for export (no live preview).
package com.xiao.nicevideoplayer;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.marvhong.videoeffect.composer.ComposerParams;
import com.marvhong.videoeffect.filter.VideoFilter;

public class NiceVideoFilterPlayer extends FrameLayout {

    private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;
    // Playing, but stalled while the player buffers.
    private static final int STATE_BUFFERING_PLAYING = 5;
    private static final int STATE_COMPLETED = 7;
    // Reported once the video size is known; never kept as the current state.
    private static final int STATE_VIDEO_SIZE = 8;

    private final AudioManager audioManager;
    private final TextureView textureView;
    private Surface surface;
    private MediaPlayer mediaPlayer;
    private NoneVideoPlayerController controller;
    private boolean autoPlay = true;
    // Start once prepared: autoPlay, or a startPlayback() during preparation.
    private boolean startWhenPrepared;
    private int state = STATE_IDLE;
    private String path;
    private int videoWidth;
    private int videoHeight;
    private ComposerParams params = new ComposerParams();

    public NiceVideoFilterPlayer(Context context) {
        this(context, null);
    }

    public NiceVideoFilterPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        textureView = new TextureView(context);
        textureView.setSurfaceTextureListener(new SurfaceListener());
        addView(textureView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    /** Replaces the controller; it is added over the video and gets this player. */
    public void setController(NoneVideoPlayerController controller) {
        if (this.controller != null) {
            this.controller.cancelUpdateProgressTimer();
            removeView(this.controller);
        }
        this.controller = controller;
        if (controller != null) {
            controller.mNiceVideoPlayer = this;
            addView(controller, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /** Whether setUpStart starts playing once prepared (default true). */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /** Drops any earlier video and prepares path asynchronously; the filter choice is kept. */
    public void setUpStart(String path) {
        this.path = path;
        ComposerParams fresh = new ComposerParams();
        fresh.srcPath = path;
        fresh.filter = params.filter;
        params = fresh;
        prepare(autoPlay);
    }

    /** Plays from prepared, paused or completed; re-prepares after an error or release. */
    public void startPlayback() {
        switch (state) {
            case STATE_PREPARED:
            case STATE_PAUSED:
            case STATE_COMPLETED:
                mediaPlayer.start();
                changeState(STATE_PLAYING);
                break;
            case STATE_PREPARING:
                startWhenPrepared = true;
                break;
            case STATE_IDLE:
            case STATE_ERROR:
                if (path != null) {
                    prepare(true);
                }
                break;
            default:
                break;
        }
    }

    /** Pauses playback, or cancels a pending start while preparing. */
    public void pause() {
        if (state == STATE_PLAYING || state == STATE_BUFFERING_PLAYING) {
            mediaPlayer.pause();
            changeState(STATE_PAUSED);
        } else if (state == STATE_PREPARING) {
            startWhenPrepared = false;
        }
    }

    /** Position in milliseconds; from completed the player becomes paused there. */
    public void seekTo(long ms) {
        if (state == STATE_PREPARED || state == STATE_PLAYING || state == STATE_BUFFERING_PLAYING || state == STATE_PAUSED
                || state == STATE_COMPLETED) {
            mediaPlayer.seekTo((int) Math.max(0, Math.min(ms, Integer.MAX_VALUE)));
            if (state == STATE_COMPLETED) {
                changeState(STATE_PAUSED);
            }
        }
    }

    public boolean isPlaying() {
        return state == STATE_PLAYING;
    }

    /** Meant to play, but held up while the player buffers. */
    public boolean isPausedState() {
        return state == STATE_BUFFERING_PLAYING;
    }

    /** Playing, or held up while buffering. */
    public boolean isActiveState() {
        return state == STATE_PLAYING || state == STATE_BUFFERING_PLAYING;
    }

    /** Milliseconds; 0 before prepared. */
    public long getCurrentPosition() {
        return hasMedia() ? mediaPlayer.getCurrentPosition() : 0;
    }

    /** Milliseconds; 0 before prepared. */
    public long getDuration() {
        return hasMedia() ? mediaPlayer.getDuration() : 0;
    }

    /** Display width in pixels (rotation applied); 0 until state 8 was reported. */
    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    /** STREAM_MUSIC volume index. */
    public int getVolume() {
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public void setVolume(int volume) {
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }

    public int getMaxVolume() {
        return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    /** Stored in the composer params for export only. */
    public void setFilter(VideoFilter filter) {
        params.filter = filter;
    }

    /** The live params object: srcPath = set-up path, current filter, destPath for the caller. */
    public ComposerParams getComproserParams() {
        return params;
    }

    /** Frees the MediaPlayer and stops the controller's timer; startPlayback() prepares again. */
    public void release() {
        if (controller != null) {
            controller.cancelUpdateProgressTimer();
        }
        releasePlayer();
        state = STATE_IDLE;
    }

    private boolean hasMedia() {
        return mediaPlayer != null && (state == STATE_PREPARED || state == STATE_PLAYING
                || state == STATE_BUFFERING_PLAYING || state == STATE_PAUSED || state == STATE_COMPLETED);
    }

    private void prepare(boolean startWhenReady) {
        releasePlayer();
        videoWidth = 0;
        videoHeight = 0;
        startWhenPrepared = startWhenReady;
        MediaPlayer player = new MediaPlayer();
        mediaPlayer = player;
        player.setOnPreparedListener(this::onPrepared);
        player.setOnCompletionListener(mp -> changeState(STATE_COMPLETED));
        player.setOnInfoListener((mp, what, extra) -> {
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START && state == STATE_PLAYING) {
                changeState(STATE_BUFFERING_PLAYING);
            } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END && state == STATE_BUFFERING_PLAYING) {
                changeState(STATE_PLAYING);
            }
            return false;
        });
        player.setOnErrorListener((mp, what, extra) -> {
            changeState(STATE_ERROR);
            return true;
        });
        if (surface != null) {
            player.setSurface(surface);
        }
        try {
            player.setDataSource(path);
            changeState(STATE_PREPARING);
            player.prepareAsync();
        } catch (Exception e) {
            // IOException, bad path or a player in the wrong state.
            changeState(STATE_ERROR);
        }
    }

    private void onPrepared(MediaPlayer mp) {
        if (mp != mediaPlayer) {
            return;
        }
        changeState(STATE_PREPARED);
        readVideoSize(mp);
        report(STATE_VIDEO_SIZE);
        // A callback may have released or replaced the player meanwhile.
        if (mp == mediaPlayer && state == STATE_PREPARED && startWhenPrepared) {
            mp.start();
            changeState(STATE_PLAYING);
        }
    }

    // The retriever gives the size on devices and under Robolectric (whose MediaPlayer reports 0).
    private void readVideoSize(MediaPlayer mp) {
        int width = 0;
        int height = 0;
        int rotation = 0;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            width = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            height = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            rotation = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
        } catch (Exception ignored) {
            // Fall back to the player's numbers below.
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
                // Nothing to free.
            }
        }
        if (width <= 0 || height <= 0) {
            width = mp.getVideoWidth();
            height = mp.getVideoHeight();
            rotation = 0;
        }
        if (rotation == 90 || rotation == 270) {
            videoWidth = height;
            videoHeight = width;
        } else {
            videoWidth = width;
            videoHeight = height;
        }
    }

    private static int parseInt(String value) {
        if (value == null) {
            return 0;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            MediaPlayer old = mediaPlayer;
            mediaPlayer = null;
            old.setOnPreparedListener(null);
            old.setOnCompletionListener(null);
            old.setOnInfoListener(null);
            old.setOnErrorListener(null);
            old.release();
        }
    }

    private void changeState(int newState) {
        state = newState;
        report(newState);
    }

    private void report(int playState) {
        if (controller != null) {
            controller.onPlayStateChanged(playState);
        }
    }

    // Hands the TextureView's surface to the MediaPlayer while it exists.
    private final class SurfaceListener implements TextureView.SurfaceTextureListener {

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
            surface = new Surface(surfaceTexture);
            if (mediaPlayer != null) {
                mediaPlayer.setSurface(surface);
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            if (mediaPlayer != null) {
                mediaPlayer.setSurface(null);
            }
            if (surface != null) {
                surface.release();
                surface = null;
            }
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        }
    }
}
