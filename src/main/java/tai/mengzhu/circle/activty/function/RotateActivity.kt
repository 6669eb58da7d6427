/*
 * Plays a video on a TextureView through a MediaPlayer, lets the user turn the preview in quarter
 * turns, and saves a rotated copy with EpVideo. The player is fed once the view's surface exists
 * and is released when that surface goes away. The play button, processVideo and onPause all pause
 * by clicking that button, so its icon and the refresh timer stay in step with the player. The
 * rotation field links preview and export: it sets the view's angle and decides how far the saved
 * video is turned.
 */
package tai.mengzhu.circle.activty.function

import android.content.Context
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.Surface
import android.view.TextureView
import android.widget.FrameLayout
import android.widget.TextView

import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.quexin.pickmedialib.FileUtils
import com.quexin.pickmedialib.util.TimeUtils
import com.sgs.hsaz.kwr.R

import VideoHandle.EpEditor
import VideoHandle.EpVideo

import kotlin.math.min

import org.jetbrains.anko.startActivity

import tai.mengzhu.circle.App
import tai.mengzhu.circle.R.id

/**
 * Previews rotation by turning the TextureView, then writes the turned video with EpVideo.
 */
class RotateActivity : BaseFunActivity(), TextureView.SurfaceTextureListener {

    private var surface: Surface? = null
    private val player = MediaPlayer()
    /**
     * Starts at 360 and loses 90 per tap; 360 means unturned.
     */
    private var rotation = 360


    private fun setupControls() {
        findViewById<TextureView>(id.texture_view).run {
            surfaceTextureListener = this@RotateActivity
        }
        findViewById<QMUIAlphaImageButton>(id.qib_play).setOnClickListener {
            if (player.isPlaying) {
                findViewById<QMUIAlphaImageButton>(id.qib_play).setImageResource(R.mipmap.ic_play)
                player.pause()
                resetExecutor(false)
            } else {
                findViewById<QMUIAlphaImageButton>(id.qib_play).setImageResource(R.mipmap.ic_pause)
                player.start()
                startRefreshTimer()
            }
        }
        findViewById<QMUIAlphaImageButton>(id.qib_rotate).setOnClickListener {
            // Values run 360, 270, 180, 90, 0. The view takes each value, and 0 is then reset to
            // 360. So after one tap delta in processVideo is 90, and after four taps it is 0
            // again.
            rotation -= 90
            findViewById<TextureView>(id.texture_view).rotation = rotation.toFloat()
            if (rotation <= 0) {
                rotation = 360
            }
        }
    }

    // Makes the view square and scales the video into it, keeping its aspect ratio
    private fun updateVideoTransform() {
        // The shorter side of the laid-out view sets the edge of the square.
        val length = min(
            findViewById<TextureView>(id.texture_view).width,
            findViewById<TextureView>(id.texture_view).height
        ).toFloat()
        findViewById<TextureView>(id.texture_view).layoutParams =
            (findViewById<TextureView>(id.texture_view).layoutParams as FrameLayout.LayoutParams).apply {
                width = length.toInt()
                height = width
            }
        val videoWidth = player.videoWidth.toFloat()
        val videoHeight = player.videoHeight.toFloat()
        val scaleX = length / videoWidth
        val scaleY = length / videoHeight
        val matrix = Matrix()
        // The view stretches the frame to fill the square, so the pre steps shrink it back to the
        // video's own size and centre it. The post scale then fits the frame by the smaller of the
        // two ratios. For example, a 1000 square and a 1920x1080 video give scaleX 0.52 and scaleY
        // 0.93. The code uses 0.52, so the frame shows at 1000x562, centred.
        matrix.preTranslate((length - videoWidth) / 2, (length - videoHeight) / 2)
        matrix.preScale(videoWidth / length, videoHeight / length)
        val px = length / 2
        val py = length / 2
        if (scaleX >= scaleY) {
            matrix.postScale(scaleY, scaleY, px, py)
        } else {
            matrix.postScale(scaleX, scaleX, px, py)
        }
        findViewById<TextureView>(id.texture_view).setTransform(matrix)
        findViewById<TextureView>(id.texture_view).postInvalidate()
    }

    override fun getLayoutId(): Int = R.layout.activity_fun_rotate

    override fun initViews() {
        initTopBar(findViewById(id.topBar), "视频旋转")
        if (checkVideoPath()) {
            setupControls()
        }
    }

    override fun processVideo() {
        // Counter-clockwise angle of the preview's turns, which the saved video takes
        val delta = 360 - rotation
        if (delta == 0) {
            showNormalTip( findViewById(id.topBar), "未旋转，无需保存")
            return
        }
        if (player.isPlaying) {
            // Pausing through the button's handler also updates the icon and the timer.
            findViewById<QMUIAlphaImageButton>(id.qib_play).performClick()
        }
        showLoading("")
        val saveDir = App.getContext().getSaveDir()
        val timeStamp = FileUtils.newVideoName()
        val videoType = videoPath.substring(videoPath.lastIndexOf("."))
        // The output name is the timestamp plus the source's extension, taken from the last '.'.
        val savePath = "$saveDir/$timeStamp$videoType"
        val processor = EpVideo(videoPath)
        processor.rotation(delta, false)
        EpEditor.exec(processor, EpEditor.OutputOption(savePath), createProcessCallback(savePath))
    }

    override fun onPause() {
        if (player.isPlaying) {
            findViewById<QMUIAlphaImageButton>(id.qib_play).performClick()
        }
        super.onPause()
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        // The player needs this surface before prepareAsync. The rest of setup waits for the
        // prepared callback, when the video size needed by updateVideoTransform is known.
        this.surface = Surface(surface)
        player.setDataSource(videoPath)
        player.setSurface(this.surface)
        player.setOnPreparedListener {
            findViewById<TextView>(id.tv_time2).text = TimeUtils.formatTime(player.duration.toLong())
            updateVideoTransform()
            player.start()
            startRefreshTimer()
        }
        player.setOnCompletionListener {
            // Playback restarts from the beginning each time it ends.
            player.seekTo(0)
            player.start()
        }
        player.prepareAsync()
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        this.surface?.release()
        this.surface = null
        if (player.isPlaying) {
            player.stop()
        }
        // The view goes only with the screen, so the player is freed even when paused.
        player.release()
        // Returning true lets the view release the SurfaceTexture itself.
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
    }

    /**
     * On each message, updates the elapsed-time label from the player's position, skipping the
     * update while paused.
     */
    override fun createRefreshHandler(): Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (player.isPlaying) {
                findViewById<TextView>(id.tv_time1).text = TimeUtils.formatTime(player.currentPosition.toLong())
            }
        }
    }

    companion object {
        @JvmStatic
        fun start(context: Context?, path: String) {
            context?.startActivity<RotateActivity>("videoPath" to path)
        }
    }
}
