/*
 * Shows a video under a crop overlay and exports it cropped to the rectangle the user draws. The
 * player controller's state callback drives a self-reposting Handler that scrolls a thumbnail
 * timeline along with playback. On state 8 it sizes the crop overlay and video frame to the
 * video's aspect ratio and fills the aspect-ratio picker. Dragging the timeline stops that
 * following; when the scroll goes idle, the player seeks to the matching time and following
 * resumes, using 50dp per second in both directions. processVideo maps the crop window's edges
 * from overlay pixels to video pixels and passes them to EpEditor, so it depends on videoWidth and
 * videoHeight having been set in state 8 first.
 */
package tai.mengzhu.circle.activty.function

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.edmodo.cropper.CropImageView
import com.edmodo.cropper.cropwindow.edge.Edge
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.alpha.QMUIAlphaTextView
import com.qmuiteam.qmui.util.QMUIDisplayHelper
import com.quexin.pickmedialib.FileUtils
import com.quexin.pickmedialib.util.TimeUtils
import com.xiao.nicevideoplayer.NiceVideoFilterPlayer
import com.xiao.nicevideoplayer.NoneVideoPlayerController
import com.xiao.nicevideoplayer.NiceUtil
import com.zero.magicshow.adapter.CropAdapter

import org.jetbrains.anko.startActivity

import VideoHandle.EpEditor
import VideoHandle.EpVideo

import tai.mengzhu.circle.App
import tai.mengzhu.circle.R
import tai.mengzhu.circle.util.VideoFrameUtils
import tai.mengzhu.circle.view.MyHorizontalScrollView

class CropActivity : BaseFunActivity() {

    override fun getLayoutId(): Int {
        return com.sgs.hsaz.kwr.R.layout.activity_fun_crop
    }

    /**
     * Playback position in milliseconds, saved in onPause and sought back in onResume; it stays 0
     * until the first pause.
     */
    private var savedPosition = 0
    override fun initViews() {
        // When checkVideoPath fails, nothing below runs: no listeners are attached and the player
        // never loads the file.
        if (!checkVideoPath()) return
        initTopBar(findViewById(R.id.topBar), "视频裁切")

        if (isAdEnabled()) {
            initAdLayout(findViewById(R.id.ad_container1), findViewById(R.id.ad_container2))
        }

        // The controller is set before setUpStart so that state changes from the very first load
        // already reach the callbacks below.
        findViewById<NiceVideoFilterPlayer>(R.id.video_filter_player).run {
            setController(object : NoneVideoPlayerController(this@CropActivity) {

                override fun onPlayStateChanged(playState: Int) {
                    // Only the reactions to these player state codes are defined here: 3 and 5
                    // show the pause icon and run the tick, 4 and 6 show the play icon and stop
                    // it, 2 starts the timer, 8 lays out the crop view, and -1 and 7 reset
                    // everything.
                    when (playState) {
                        3, 5 -> {
                            this@CropActivity.findViewById<QMUIAlphaImageButton>(R.id.btn_play).setImageResource(com.sgs.hsaz.kwr.R.mipmap.ic_pause)
                            // Removing any pending tick first keeps a single tick chain alive;
                            // otherwise a repeated 3 or 5 would start a second self-reposting
                            // chain and scroll twice on each pass.
                            progressHandler.removeMessages(0)
                            progressHandler.scheduleTick() //开始更新进度
                        }
                        4, 6 -> {
                            this@CropActivity.findViewById<QMUIAlphaImageButton>(R.id.btn_play).setImageResource(com.sgs.hsaz.kwr.R.mipmap.ic_play)
                            progressHandler.removeMessages(0) //停止更新进度
                        }
                        2 -> startUpdateProgressTimer()
                        // Fits the video's aspect ratio into the crop view's current measured
                        // size. For example, a 1920x1080 video (ratio about 1.78) over a 1080x1200
                        // crop view (ratio 0.9) is wider, so it gets width 1080 and height 1080 /
                        // 1.78 = 607.
                        8 -> {
                            val flVideo = this@CropActivity.findViewById<FrameLayout>(R.id.fl_beautify)
                            //flVideo的布局属性
                            val flVideoLp = flVideo.layoutParams
                            //视频的宽高比
                            val flVideoRatio: Float =
                                    this@CropActivity.findViewById<NiceVideoFilterPlayer>(R.id.video_filter_player).videoWidth.toFloat() / this@CropActivity.findViewById<NiceVideoFilterPlayer>(R.id.video_filter_player).videoHeight
                            // Cached so that processVideo can scale crop-window pixels to video
                            // pixels.
                            this@CropActivity.videoWidth = this@CropActivity.findViewById<NiceVideoFilterPlayer>(R.id.video_filter_player).videoWidth
                            this@CropActivity.videoHeight = this@CropActivity.findViewById<NiceVideoFilterPlayer>(R.id.video_filter_player).videoHeight
                            val cropImageLp = this@CropActivity.findViewById<CropImageView>(R.id.crop_view).layoutParams
                            // A ratio above the view's ratio means the video is relatively wider,
                            // so width is the limit and height follows; otherwise height is the
                            // limit and width follows.
                            if (flVideoRatio > this@CropActivity.findViewById<CropImageView>(R.id.crop_view).width.toFloat() / this@CropActivity.findViewById<CropImageView>(R.id.crop_view).height) {
                                cropImageLp.width = this@CropActivity.findViewById<CropImageView>(R.id.crop_view).width
                                flVideoLp.width = this@CropActivity.findViewById<CropImageView>(R.id.crop_view).width
                                cropImageLp.height =
                                        (this@CropActivity.findViewById<CropImageView>(R.id.crop_view).width / flVideoRatio).toInt()
                                flVideoLp.height = (this@CropActivity.findViewById<CropImageView>(R.id.crop_view).width / flVideoRatio).toInt()
                            } else {
                                cropImageLp.width =
                                        (this@CropActivity.findViewById<CropImageView>(R.id.crop_view).height * flVideoRatio).toInt()
                                cropImageLp.height = this@CropActivity.findViewById<CropImageView>(R.id.crop_view).height
                                flVideoLp.width =
                                        (this@CropActivity.findViewById<CropImageView>(R.id.crop_view).height * flVideoRatio).toInt()
                                flVideoLp.height = this@CropActivity.findViewById<CropImageView>(R.id.crop_view).height
                            }
                            this@CropActivity.findViewById<CropImageView>(R.id.crop_view).layoutParams = cropImageLp
                            // A blank bitmap of exactly the fitted size gives the CropImageView an
                            // image whose bounds match the video area, so the crop window can only
                            // cover the picture.
                            this@CropActivity.findViewById<CropImageView>(R.id.crop_view).setImageBitmap(
                                    Bitmap.createBitmap(
                                            flVideoLp.width,
                                            flVideoLp.height,
                                            Bitmap.Config.ARGB_8888
                                    )
                            )

                            this@CropActivity.cropViewSized = true // 标记布局已调整完成

                            // The same layout params object is fitted a second time, now against
                            // fl_beautify's own measured size, and this overwrites the
                            // crop-view-based values that were already used for the bitmap.
                            if (flVideoRatio > this@CropActivity.findViewById<FrameLayout>(R.id.fl_beautify).width.toFloat() / this@CropActivity.findViewById<FrameLayout>(R.id.fl_beautify).height) {
                                flVideoLp.width = this@CropActivity.findViewById<FrameLayout>(R.id.fl_beautify).width
                                flVideoLp.height =
                                        (this@CropActivity.findViewById<FrameLayout>(R.id.fl_beautify).width / flVideoRatio).toInt()
                            } else {
                                flVideoLp.width = (flVideoRatio * this@CropActivity.findViewById<FrameLayout>(R.id.fl_beautify).height).toInt()
                                flVideoLp.height = this@CropActivity.findViewById<FrameLayout>(R.id.fl_beautify).height
                            }
                            this@CropActivity.findViewById<FrameLayout>(R.id.fl_beautify).layoutParams = flVideoLp

                            // The ratio picker is set up only here, after sizing, so choosing a
                            // ratio always acts on a crop view that already has its final size.
                            this@CropActivity.findViewById<RecyclerView>(R.id.recycler_crop).run {
                                layoutManager = LinearLayoutManager(
                                        this@CropActivity.mActivity, RecyclerView.HORIZONTAL, false
                                )
                                adapter = CropAdapter().apply {
                                    setNormalColor(Color.WHITE)
                                    setSelectedColor(ContextCompat.getColor(this@CropActivity.mActivity, com.sgs.hsaz.kwr.R.color.colorPrimary))
                                    // A fixed-ratio model locks the crop window to that model's
                                    // aspect; a free model only turns the lock off and leaves the
                                    // earlier aspect values in place.
                                    setOnCropListener { model ->
                                        this@CropActivity.findViewById<CropImageView>(R.id.crop_view).run {
                                            setFixedAspectRatio(model.isFixedRatio())
                                            if (model.isFixedRatio()) {
                                                setAspectRatio(model.getAspectX(), model.getAspectY())
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        -1, 7 -> {
                            // Besides stopping the tick, this also cancels the timer that state 2
                            // started.
                            this@CropActivity.findViewById<QMUIAlphaImageButton>(R.id.btn_play).setImageResource(com.sgs.hsaz.kwr.R.mipmap.ic_play)
                            progressHandler.removeMessages(0)
                            cancelUpdateProgressTimer()
                        }
                    }
                }

                // Writes the position and the duration as "current/total", both formatted by
                // NiceUtil.formatTime.
                override fun updateProgress() {
                    this@CropActivity.findViewById<TextView>(R.id.tv_time).text = "${NiceUtil.formatTime(mNiceVideoPlayer.currentPosition)}/${NiceUtil.formatTime(mNiceVideoPlayer.duration)}"
                }
            })
            setUpStart(this@CropActivity.videoPath)
        }

        findViewById<QMUIAlphaImageButton>(R.id.btn_play).setOnClickListener {
            if (findViewById<NiceVideoFilterPlayer>(R.id.video_filter_player).isPlaying || findViewById<NiceVideoFilterPlayer>(R.id.video_filter_player).isPausedState) {
                findViewById<NiceVideoFilterPlayer>(R.id.video_filter_player).pause()
            } else {
                findViewById<NiceVideoFilterPlayer>(R.id.video_filter_player).startPlayback()
            }
        }

        setupVolumeButtons()
        setupTimeline()
    }

    /**
     * The nonzero level that the voice button restores; it is refreshed each time mute is pressed
     * while sound is on.
     */
    private var savedVolume = 0  // volume restored when unmuting

    /**
     * Bound to the main looper so that the view lookups and scrolling in handleMessage run on the
     * UI thread; message 0 is the only message it uses.
     */
    private val progressHandler = object : Handler(Looper.getMainLooper()) {
        fun scheduleTick() {
            sendEmptyMessage(0)
        }

        override fun handleMessage(msg: Message) {

            // Set to false by the timeline listener while the user drags, so the tick does not
            // scroll against the finger.
            if (scrollSyncEnabled) {
                val ratio = findViewById<NiceVideoFilterPlayer>(R.id.video_filter_player).currentPosition / 1000.0
                // Each second of playback maps to 50dp of scroll. At 2500 ms the
                // scroll is 2.5 times that unit.
                val scrollX = ratio * QMUIDisplayHelper.dp2px(mContext, 50)
                findViewById<MyHorizontalScrollView>(R.id.scroll_view).smoothScrollTo(scrollX.toInt(), 0)
            }

            // The tick re-posts itself with no delay while the player reports playing or active, so
            // the timeline follows on every main-looper pass until playback stops.
            if (findViewById<NiceVideoFilterPlayer>(R.id.video_filter_player).isPlaying || findViewById<NiceVideoFilterPlayer>(R.id.video_filter_player).isActiveState) {
                scheduleTick()
            }
        }
    }

    /**
     * Highlights whichever of mute or voice matches the player's starting volume, then wires the
     * two buttons to switch between silence and savedVolume.
     */
    private fun setupVolumeButtons() {
        val selectedColor = ContextCompat.getColor(this, com.sgs.hsaz.kwr.R.color.colorPrimary)
        savedVolume = findViewById<NiceVideoFilterPlayer>(R.id.video_filter_player).volume
        // With no starting volume there is nothing to restore, so half of the maximum is stored
        // instead; for example, a maximum of 15 stores 7 by integer division.
        if (savedVolume == 0) {
            // start muted, default save volume to half-max
            savedVolume = findViewById<NiceVideoFilterPlayer>(R.id.video_filter_player).maxVolume / 2
            applyIconAndColor(findViewById(R.id.qtv_mute), com.sgs.hsaz.kwr.R.mipmap.ic_beautify_mute, selectedColor)
        } else {
            applyIconAndColor(findViewById(R.id.qtv_voice), com.sgs.hsaz.kwr.R.mipmap.ic_beautify_voice, selectedColor)
        }

        findViewById<QMUIAlphaTextView>(R.id.qtv_mute).setOnClickListener {
            val currentVol = findViewById<NiceVideoFilterPlayer>(R.id.video_filter_player).volume
            // Acts only while sound is on: it keeps the current level before zeroing it, so a
            // second tap while muted changes nothing.
            if (currentVol != 0) {
                savedVolume = currentVol
                findViewById<NiceVideoFilterPlayer>(R.id.video_filter_player).volume = 0
                applyIconAndColor(findViewById(R.id.qtv_mute), com.sgs.hsaz.kwr.R.mipmap.ic_beautify_mute, selectedColor)
                applyIconAndColor(findViewById(R.id.qtv_voice), com.sgs.hsaz.kwr.R.mipmap.ic_beautify_voice, Color.WHITE)
            }
        }


        findViewById<QMUIAlphaTextView>(R.id.qtv_voice).setOnClickListener {
            // Does nothing if the volume already equals savedVolume, so repeated taps keep the
            // same highlight.
            if (findViewById<NiceVideoFilterPlayer>(R.id.video_filter_player).volume != savedVolume) {
                findViewById<NiceVideoFilterPlayer>(R.id.video_filter_player).volume = savedVolume
                applyIconAndColor(findViewById(R.id.qtv_mute), com.sgs.hsaz.kwr.R.mipmap.ic_beautify_mute, Color.WHITE)
                applyIconAndColor(findViewById(R.id.qtv_voice), com.sgs.hsaz.kwr.R.mipmap.ic_beautify_voice, selectedColor)
            }
        }
    }

    /**
     * setCompoundDrawables draws with the drawable's own bounds, so they are set to its minimum
     * size first; if the resource cannot be loaded, the top slot is cleared and only the text
     * color changes.
     */
    private fun applyIconAndColor(view: TextView, drawableRes: Int, color: Int) {
        val drawable = ContextCompat.getDrawable(this, drawableRes)
        drawable?.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
        drawable?.setTint(color)
        view.setCompoundDrawables(null, drawable, null, null)
        view.setTextColor(color)
    }

    private fun setupTimeline() {
        findViewById<MyHorizontalScrollView>(R.id.scroll_view).setScrollViewListener(object : MyHorizontalScrollView.ScrollViewListener {
            override fun onScrollChanged(scrollState: MyHorizontalScrollView.ScrollState?, scrollX: Int) {
                // Any state other than IDLE turns following off, and IDLE seeks the video and
                // turns it back on.
                scrollSyncEnabled = when (scrollState) {
                    MyHorizontalScrollView.ScrollState.IDLE -> {
                        // scrolling stopped - seek video to the scrolled position and resume progress follow
                        val seekTime = (scrollX * 1.0 / QMUIDisplayHelper.dp2px(this@CropActivity, 50) * 1000).toLong()
                        findViewById<NiceVideoFilterPlayer>(R.id.video_filter_player).seekTo(seekTime)
                        findViewById<TextView>(R.id.tv_time).text = "${NiceUtil.formatTime(seekTime)}/${NiceUtil.formatTime(findViewById<NiceVideoFilterPlayer>(R.id.video_filter_player).duration)}"
                        true
                    }
                    else -> false
                }
            }
        })

        // Right padding of half a screen width lets the strip scroll further than its thumbnails
        // alone allow, so that the positions near the end of the video can be reached.
        findViewById<LinearLayout>(R.id.ll_beautify_frame).setPadding(0, 0, QMUIDisplayHelper.getScreenWidth(this) / 2, 0)

        // Posting to the strip runs each addition on the main thread, whichever thread getFrames
        // uses for its callback, and keeps the frames in the order they are delivered.
        VideoFrameUtils.getFrames(videoPath) { bmp ->
            findViewById<LinearLayout>(R.id.ll_beautify_frame).post {
                addFrameThumbnail(bmp)
            }
        }
    }

    private fun addFrameThumbnail(bmp: Bitmap) {
        val itemView = LayoutInflater.from(this).inflate(com.sgs.hsaz.kwr.R.layout.item_baeutify, findViewById<LinearLayout>(R.id.ll_beautify_frame), false)
        itemView.findViewById<ImageView>(R.id.w).setImageBitmap(bmp)
        // The label is the number of thumbnails already in the strip plus one, in seconds: the
        // first one reads 1000 ms and the third 3000 ms.
        val videoLength = (findViewById<LinearLayout>(R.id.ll_beautify_frame).childCount + 1) * 1000L
        itemView.findViewById<TextView>(R.id.r0).text = TimeUtils.formatTime(videoLength)
        findViewById<LinearLayout>(R.id.ll_beautify_frame).addView(itemView)
    }

    /**
     * crop
     */
    private var videoWidth = 0
    private var videoHeight = 0
    private var cropViewSized = false // true once the crop view size has been finalized
    /**
     * Starts true so the timeline follows playback from the first tick, before any scroll has
     * happened.
     */
    private var scrollSyncEnabled = true


    /**
     * The crop rectangle in video pixels, filled in by processVideo just before the export.
     */
    private var cropWidth = 0f
    private var cropHeight = 0f
    private var cropLeft = 0f
    private var cropTop = 0f

    override fun processVideo() {

        // Playback is paused before export so the preview stops while the loading dialog is shown.
        if (findViewById<NiceVideoFilterPlayer>(R.id.video_filter_player).isPlaying || findViewById<NiceVideoFilterPlayer>(R.id.video_filter_player).isPausedState) {
            findViewById<NiceVideoFilterPlayer>(R.id.video_filter_player).pause()
        }

        showLoading("")
        // Each edge value is scaled from crop view pixels to video pixels. For example, LEFT 270
        // in a 1080-wide view over a 1920-wide video gives 480. The width and height are then the
        // far edge minus the near edge.
        cropLeft = Edge.LEFT.getCoordinate() * videoWidth / findViewById<CropImageView>(R.id.crop_view).width
        // Edge coordinates are floats, so the scaling keeps fractions, and width and height are
        // measured from the scaled near edges.
        cropTop = Edge.TOP.getCoordinate() * videoHeight / findViewById<CropImageView>(R.id.crop_view).height
        cropWidth =
                Edge.RIGHT.getCoordinate() * videoWidth / findViewById<CropImageView>(R.id.crop_view).width - cropLeft
        cropHeight =
                Edge.BOTTOM.getCoordinate() * videoHeight / findViewById<CropImageView>(R.id.crop_view).height - cropTop
        val saveDir = App.getContext().getSaveDir()
        val timeStamp = FileUtils.newVideoName()
        // Everything from the last '.' in the whole path is kept, dot included. For example,
        // "/x/a.mp4" gives ".mp4".
        val videoType = videoPath.substring(videoPath.lastIndexOf("."))
        // The output keeps the source's extension, under a new name from FileUtils.newVideoName in
        // the app's save directory.
        val outputFilePath = "$saveDir/video_$timeStamp$videoType"

        val processor = EpVideo(videoPath)
        processor.crop(cropWidth, cropHeight, cropLeft, cropTop)
        // The callback receives the output path, so whatever it does after the export knows which
        // file was written.
        EpEditor.exec(processor, EpEditor.OutputOption(outputFilePath), createProcessCallback(outputFilePath))
    }

    override fun onPause() {
        super.onPause()
        // The position is read before pause so that onResume can seek back to the exact point
        // where the user left.
        savedPosition = findViewById<NiceVideoFilterPlayer>(R.id.video_filter_player).currentPosition.toInt()
        findViewById<NiceVideoFilterPlayer>(R.id.video_filter_player).pause()
    }

    override fun onResume() {
        super.onResume()
        // Also runs on the first resume after initViews, seeking to 0 and starting playback
        // whenever the player is not already playing.
        if (!findViewById<NiceVideoFilterPlayer>(R.id.video_filter_player).isPlaying) {

            findViewById<NiceVideoFilterPlayer>(R.id.video_filter_player).seekTo(savedPosition.toLong())
            findViewById<NiceVideoFilterPlayer>(R.id.video_filter_player).startPlayback()
        }
    }

    companion object {
        /**
         * A null context starts nothing; the path goes into the "videoPath" extra.
         */
        fun start(context: Context?, videoPath: String) {
            context?.startActivity<CropActivity>("videoPath" to videoPath)
        }
    }
}
