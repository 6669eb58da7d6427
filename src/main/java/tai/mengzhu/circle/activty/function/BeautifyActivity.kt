/*
 * Lets the user preview the video passed in the "PATH" extra and layer edits over it. The edits
 * are a filter set on the player, a frame image, stickers and text held in a StickerView, and
 * freehand drawing in a GraffitiView. The screen also has mute controls and a thumbnail timeline
 * where each second of video takes 50dp and scrolling seeks the player. Stickers and drawing are
 * not exported live: confirmSticker and confirmGraffiti bake them into one mask bitmap held as a
 * view background, and panels that would overlap ask for that first. Export runs from onAdClosed.
 * It confirms pending edits, renders a chosen filter with VideoComposer, and merges frame and mask
 * into one video-sized image. FFmpeg then overlays that image onto the video, or with no image the
 * video file is copied to the save directory.
 */
package tai.mengzhu.circle.activty.function

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.alpha.QMUIAlphaTextView
import com.qmuiteam.qmui.util.QMUIDirection
import com.qmuiteam.qmui.util.QMUIDisplayHelper
import com.qmuiteam.qmui.util.QMUIViewHelper
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.xiao.nicevideoplayer.NiceUtil
import com.xiao.nicevideoplayer.NiceVideoFilterPlayer
import com.xiao.nicevideoplayer.NoneVideoPlayerController

import io.microshow.rxffmpeg.RxFFmpegCommandList
import io.microshow.rxffmpeg.RxFFmpegInvoke
import io.microshow.rxffmpeg.RxFFmpegSubscriber

import kotlin.concurrent.thread

import com.marvhong.videoeffect.composer.VideoComposer
import com.marvhong.videoeffect.filter.FilterFactory
import com.marvhong.videoeffect.stickers.StickerTextDialog
import com.marvhong.videoeffect.stickers.StickerUtils
import com.marvhong.videoeffect.stickers.StickerView
import com.marvhong.videoeffect.stickers.TextSticker
import com.marvhong.videoeffect.view.GraffitiView
import com.quexin.pickmedialib.BitmapUtils
import com.quexin.pickmedialib.FileUtils
import com.quexin.pickmedialib.util.MediaUtils
import com.quexin.pickmedialib.util.TimeUtils
import com.quexin.pickmedialib.util.permission.PermissionHelper

import org.jetbrains.anko.startActivity

import tai.mengzhu.circle.App
import tai.mengzhu.circle.R
import tai.mengzhu.circle.util.VideoFrameUtils
import tai.mengzhu.circle.ad.AdActivity
import tai.mengzhu.circle.adapter.ColorAdapter2
import tai.mengzhu.circle.adapter.FilterAdapter
import tai.mengzhu.circle.adapter.FrameAdapter2
import tai.mengzhu.circle.adapter.TypefaceAdapter
import tai.mengzhu.circle.entity.FrameModel
import tai.mengzhu.circle.view.MyHorizontalScrollView

/**
 * 视频美化
 */
@SuppressLint("SetTextI18n")
class BeautifyActivity : AdActivity() {

    /**
     * The checked position decides at export whether the video must be re-rendered through
     * VideoComposer; position 0 means the source file is used as it is.
     */
    private lateinit var filterAdapter: FilterAdapter
    /**
     * Frame list; a click sets the item's iconBig as the background of the view that
     * composeFrameBitmap later reads as the frame layer.
     */
    private lateinit var frameAdapter: FrameAdapter2
    /**
     * Same adapter type filled from FrameModel.loadSticker(); a click adds the item's iconBig to
     * the StickerView as one more sticker.
     */
    private lateinit var stickerAdapter: FrameAdapter2

    /**
     * Filled off the UI thread in setupTextPanel: index 0 is Typeface.DEFAULT, the rest follow in
     * the order assets.list returns the typeface folder.
     */
    private lateinit var typefaceAdapter: TypefaceAdapter
    /**
     * Text colour choice; its checked value is used for newly added text and is moved when a text
     * sticker is selected.
     */
    private lateinit var colorAdapter: ColorAdapter2
    /**
     * A separate palette adapter for the brush, so its checked position does not follow the text
     * colour.
     */
    private lateinit var colorGraffitiAdapter: ColorAdapter2
    /**
     * Kept so onDestroy can dispose of an FFmpeg overlay job still running.
     */
    private var ffmpegSubscriber: RxFFmpegSubscriber? = null
    /**
     * Kept so onDestroy can release a filter render still in progress.
     */
    private var videoComposer: VideoComposer? = null

    /**
     * Set only when an activity result replaced path; saveResult then exports even if the file to
     * save equals path.
     */
    private var modified = false
    /**
     * Current source video; an empty value closes the screen in initViews before any view is set
     * up.
     */
    private lateinit var path: String
    /**
     * Level restored by the sound button: the last non-zero volume seen when muting, or half of
     * maxVolume if the player starts at 0.
     */
    private var haveVol: Int = 0
    /**
     * Value of the "type" extra; 1 opens the sticker panel right after setup.
     */
    private var launch: Int = 0

    /**
     * False while the timeline is being scrolled, so progressHandler stops moving the scroll
     * against the user; set back to true when scrolling goes idle.
     */
    private var fromUser = true

    /**
     * Keeps the timeline in step with playback. Each message 0 moves the scroll to the current
     * position. While the player is playing or active, the handler queues another message 0 at
     * once. The play-state callback and onDestroy remove pending messages to end the loop.
     */
    private val progressHandler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            if (fromUser) {
                // One second of video maps to 50dp of scroll; at 3500 ms with 50dp = 150 px this
                // gives 3.5 * 150 = 525 px.
                val sx =
                    findViewById<NiceVideoFilterPlayer>(R.id.y0).currentPosition / 1000.0 * QMUIDisplayHelper.dp2px(mContext, 50)
                findViewById<MyHorizontalScrollView>(R.id.u).smoothScrollTo(sx.toInt(), 0)
            }
            if (findViewById<NiceVideoFilterPlayer>(R.id.y0).isPlaying || findViewById<NiceVideoFilterPlayer>(R.id.y0).isActiveState) {
                tick()
            }
        }

        // Queues message 0 with no delay; the play-state callback removes message 0 before calling
        // this so only one loop runs.
        fun tick() {
            sendEmptyMessage(0)
        }
    }

    override fun getLayoutId(): Int {
        return com.sgs.hsaz.kwr.R.layout.activity_beautify
    }

    /**
     * Reads the source path, then wires the top bar, player controller, play button and every edit
     * panel, then handles the "type" extra and banner ads. setupTimeline extracts frames from
     * path, so the path check has to come first.
     */
    override fun initViews() {
        path = intent.getStringExtra("PATH") ?: ""
        // With no source there is nothing to edit, so the screen closes before touching any view.
        if (path.isEmpty()) {
            finish(); return
        }

        findViewById<QMUITopBarLayout>(R.id.o0).setTitle("视频剪辑")
        findViewById<QMUITopBarLayout>(R.id.o0)
            .addLeftImageButton(
                com.sgs.hsaz.kwr.R.mipmap.icon_back_white,
                com.sgs.hsaz.kwr.R.id.qmui_topbar_item_left_back
            )
            .setOnClickListener {
                onBackPressed()
            }
        // Export button: once the storage permission is granted it shows the video ad; the export
        // work itself lives in onAdClosed.
        findViewById<QMUITopBarLayout>(R.id.o0).addRightImageButton(com.sgs.hsaz.kwr.R.mipmap.ic_export, com.sgs.hsaz.kwr.R.id.topbar_right_btn)
            .setOnClickListener {
                PermissionHelper.request(
                    mActivity,
                    "",
                    object : PermissionHelper.Callback {
                        override fun onGranted() {
                            showVideoAd()
                        }
                    },
                    "android.permission.MANAGE_EXTERNAL_STORAGE"
                )
            }

        // A controller with no UI of its own; it mirrors the time text and the play-button icon
        // from the player's state changes.
        findViewById<NiceVideoFilterPlayer>(R.id.y0).setController(object :
            NoneVideoPlayerController(this) {
            // Shows current and total time as two NiceUtil.formatTime strings joined by a slash.
            override fun updateProgress() {
                this@BeautifyActivity.findViewById<TextView>(R.id.t0).text = "${
                    NiceUtil.formatTime(this.mNiceVideoPlayer.currentPosition)
                }" + "/" + NiceUtil.formatTime(this.mNiceVideoPlayer.duration)
            }

            override fun onPlayStateChanged(playState: Int) {
                when (playState) {
                    2 -> {
                        // Starts the controller's own timer, which drives updateProgress for the
                        // time label.
                        startUpdateProgressTimer()
                    }
                    3, 5 -> {
                        // These states show the pause icon and restart the scroll loop; removing
                        // message 0 first keeps a second loop from stacking on one already queued.
                        this@BeautifyActivity.findViewById<QMUIAlphaImageButton>(R.id.I).setImageResource(com.sgs.hsaz.kwr.R.mipmap.ic_pause)
                        progressHandler.removeMessages(0)
                        progressHandler.tick()
                    }
                    4, 6 -> {
                        // These states show the play icon and stop the scroll loop but keep the
                        // time-label timer running.
                        this@BeautifyActivity.findViewById<QMUIAlphaImageButton>(R.id.I).setImageResource(com.sgs.hsaz.kwr.R.mipmap.ic_play)
                        progressHandler.removeMessages(0)
                    }
                    -1, 7 -> {
                        // These states also cancel the time-label timer, on top of stopping the
                        // scroll loop.
                        this@BeautifyActivity.findViewById<QMUIAlphaImageButton>(R.id.I).setImageResource(com.sgs.hsaz.kwr.R.mipmap.ic_play)
                        progressHandler.removeMessages(0)
                        cancelUpdateProgressTimer()
                    }
                    8 -> {
                        // fit the preview area to the video's aspect ratio
                        val params = this@BeautifyActivity.findViewById<FrameLayout>(R.id.r).layoutParams
                        val scale =
                            this@BeautifyActivity.findViewById<NiceVideoFilterPlayer>(R.id.y0).videoWidth.toFloat() / this@BeautifyActivity.findViewById<NiceVideoFilterPlayer>(
                                R.id.y0
                            ).videoHeight
                        // Compares the video's aspect ratio with the container's. A 1920x1080
                        // video (1.78) in a 1080x1200 container (0.9) is wider, so width stays
                        // 1080 and height becomes 1080 / 1.78 = 607. A narrower video keeps the
                        // height and scales the width instead.
                        if (scale > this@BeautifyActivity.findViewById<FrameLayout>(R.id.r).width.toFloat() / this@BeautifyActivity.findViewById<FrameLayout>(R.id.r).height) {
                            params.width = this@BeautifyActivity.findViewById<FrameLayout>(R.id.r).width
                            params.height = (this@BeautifyActivity.findViewById<FrameLayout>(R.id.r).width / scale).toInt()
                        } else {
                            params.width = (this@BeautifyActivity.findViewById<FrameLayout>(R.id.r).height * scale).toInt()
                            params.height = this@BeautifyActivity.findViewById<FrameLayout>(R.id.r).height
                        }
                        this@BeautifyActivity.findViewById<FrameLayout>(R.id.r).layoutParams = params
                    }
                }
            }
        })
        findViewById<NiceVideoFilterPlayer>(R.id.y0).setUpStart(path)
        findViewById<QMUIAlphaImageButton>(R.id.I).setOnClickListener {
            if (!findViewById<NiceVideoFilterPlayer>(R.id.y0).isPlaying && !findViewById<NiceVideoFilterPlayer>(R.id.y0).isPausedState) {
                findViewById<NiceVideoFilterPlayer>(R.id.y0).startPlayback()
            } else {
                findViewById<NiceVideoFilterPlayer>(R.id.y0).pause()
            }
        }

        // Each setup call wires a panel's buttons and creates the adapter that other panels and
        // onAdClosed read later, so all of them run before any click can reach those lateinit
        // fields.
        setupVolumeControls()
        setupTimeline()
        setupFilterPanel()
        setupFramePanel()
        setupStickerPanel()
        setupTextPanel()
        setupGraffitiPanel()

        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            if (result.resultCode == Activity.RESULT_OK && result.data != null) {
                val path = result.data!!.getStringExtra("PATH")
                if (!path.isNullOrEmpty()) {
                    modified = true
                    this.path = path
                    findViewById<NiceVideoFilterPlayer>(R.id.y0).setUpStart(this.path)
                }
            } else {
                findViewById<NiceVideoFilterPlayer>(R.id.y0).startPlayback()
            }
        }
        launch = intent.getIntExtra("type", 0)
        // Type 1 clicks the sticker-panel button, which goes through the same confirmGraffiti path
        // as a user tap.
        if (launch == 1) {
            findViewById<QMUIAlphaTextView>(R.id.V).performClick()
        }
        showBannerAd(findViewById<FrameLayout>(R.id.a), findViewById<FrameLayout>(R.id.b))

    }

    /**
     * Drawing panel. Opening it first settles pending stickers through confirmSticker, then shows
     * the panel and makes the GraffitiView visible. That visibility is how confirmGraffiti later
     * knows a drawing is pending. Both close buttons only slide the panel out, so the drawing
     * stays pending.
     */
    private fun setupGraffitiPanel() {
        findViewById<QMUIAlphaTextView>(R.id.T).setOnClickListener {
            confirmSticker {
                showPanel(findViewById(R.id.k))
                findViewById<GraffitiView>(R.id.t).visibility = View.VISIBLE
            }
        }
        findViewById<QMUIAlphaImageButton>(R.id.F).setOnClickListener {
            hidePanel(findViewById<ConstraintLayout>(R.id.k))
        }
        findViewById<QMUIAlphaImageButton>(R.id.M).setOnClickListener {
            hidePanel(findViewById<ConstraintLayout>(R.id.k))
        }
        // The brush colour changes only when updateCheckPosition returns true; the chosen colour
        // is read back as baseCheckData.
        colorGraffitiAdapter = ColorAdapter2(buildColorPalette()).apply {
            setOnItemClickListener { _, _, position ->
                //更改选中状态
                if (updateCheckPosition(position)) {
                    findViewById<GraffitiView>(R.id.t).setColor(baseCheckData)
                }
            }
        }
        findViewById<RecyclerView>(R.id.Z).apply {
            layoutManager = LinearLayoutManager(this@BeautifyActivity, RecyclerView.HORIZONTAL, false)
            (itemAnimator as SimpleItemAnimator).run {
                supportsChangeAnimations = false
            }
            colorGraffitiAdapter.also { adapter = it }
        }
        // Toggles eraser mode, then moves the size slider to the width of the tool now active.
        // Widths sit 5 above slider progress, so an eraser width of 12 shows as progress 7.
        findViewById<QMUIAlphaTextView>(R.id.Q).setOnClickListener { tv ->
            tv.isSelected = !tv.isSelected
            findViewById<GraffitiView>(R.id.t).setEraser(tv.isSelected)
            findViewById<SeekBar>(R.id.k0).progress = ((if (findViewById<GraffitiView>(R.id.t).isEraserMode)
                findViewById<GraffitiView>(R.id.t).eraserWidth else findViewById<GraffitiView>(R.id.t).graffitiWidth) - 5)
                .toInt()
        }
        findViewById<SeekBar>(R.id.k0).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(
                seekBar: SeekBar?,
                progress: Int,
                fromUser: Boolean
            ) {
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            // The width is applied only when the drag ends, to whichever tool is active, as
            // progress + 5; progress 0 gives a width of 5.
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                if (findViewById<GraffitiView>(R.id.t).isEraserMode) {
                    findViewById<GraffitiView>(R.id.t).eraserWidth = (findViewById<SeekBar>(R.id.k0).progress + 5).toFloat()
                } else {
                    findViewById<GraffitiView>(R.id.t).graffitiWidth =
                        (findViewById<SeekBar>(R.id.k0).progress + 5).toFloat()
                }
            }
        })
    }

    /**
     * Text panel. Opening it settles a pending drawing first. Text stickers are added from a
     * dialog, and typeface, colour and the slider edit the selected text sticker. Selecting a
     * sticker pushes its values back into the lists and the slider.
     */
    private fun setupTextPanel() {
        findViewById<QMUIAlphaTextView>(R.id.W).setOnClickListener {
            confirmGraffiti {
                showPanel(findViewById(R.id.m))
            }
        }
        findViewById<QMUIAlphaImageButton>(R.id.H).setOnClickListener {
            hidePanel(findViewById<ConstraintLayout>(R.id.m))
        }
        findViewById<QMUIAlphaImageButton>(R.id.O).setOnClickListener {
            hidePanel(findViewById<ConstraintLayout>(R.id.m))
        }
        // New text uses the checked colour and typeface and a value of 55 + 2 * slider progress,
        // the same mapping the slider label shows.
        findViewById<QMUIAlphaImageButton>(R.id.C).setOnClickListener {
            StickerTextDialog(this).apply {
                setOnConfirmListener {
                    // Empty input keeps the dialog open with a hint instead of adding an empty
                    // sticker.
                    if (it.text.isNullOrEmpty()) {
                        Toast.makeText(this@BeautifyActivity, "请输入文字", Toast.LENGTH_SHORT).show()
                    } else {
                        it.dismiss()
                        this@BeautifyActivity.findViewById<StickerView>(R.id.m0).also { smp ->
                            StickerUtils.addText(
                                smp,
                                it.text,
                                colorAdapter.baseCheckData,
                                typefaceAdapter.baseCheckData,
                                55 + this@BeautifyActivity.findViewById<SeekBar>(R.id.j0).progress * 2
                            )
                        }
                    }
                }
            }.show()

        }
        // A typeface pick changes only a selected TextSticker; with another sticker kind or no
        // selection, only the list's check state moves.
        typefaceAdapter = TypefaceAdapter().apply {
            setOnItemClickListener { _, _, position ->
                //更改选中状态
                if (updateCheckPosition(position)) {
                    findViewById<StickerView>(R.id.m0).also { smp ->
                        smp.currentSticker?.apply {
                            // setTypeface is followed by refresh() and an invalidate of the
                            // StickerView so the sticker is redrawn.
                            if (this is TextSticker) {
                                setTypeface(typefaceAdapter.getItem(position))
                                refresh()
                                smp.invalidate()
                            }
                        }
                    }
                }
            }
        }
        findViewById<RecyclerView>(R.id.e0).apply {
            layoutManager = LinearLayoutManager(this@BeautifyActivity, RecyclerView.HORIZONTAL, false)
            (itemAnimator as SimpleItemAnimator).run {
                supportsChangeAnimations = false
            }
            typefaceAdapter.also { adapter = it }
        }
        colorAdapter = ColorAdapter2(buildColorPalette()).apply {
            setOnItemClickListener { _, _, position ->
                //更改选中状态
                if (updateCheckPosition(position)) {
                    findViewById<StickerView>(R.id.m0).also { smp ->
                        smp.currentSticker?.apply {
                            // As with typeface, the colour applies only when the current sticker
                            // is a TextSticker.
                            if (this is TextSticker) {
                                color = getItem(position)
                                smp.invalidate()
                            }
                        }
                    }
                }
            }
        }
        findViewById<RecyclerView>(R.id.Y).apply {
            layoutManager = LinearLayoutManager(this@BeautifyActivity, RecyclerView.HORIZONTAL, false)
            (itemAnimator as SimpleItemAnimator).run {
                supportsChangeAnimations = false
            }
            colorAdapter.also { adapter = it }
        }
        findViewById<StickerView>(R.id.m0).apply {
            // Syncs the panel controls to the selected text sticker. Opacity maps back to slider
            // progress as (opacity - 55) / 2, so 75 gives 10 and, with integer division, 76 also
            // gives 10.
            setOnCheckStickerListener {
                if (it is TextSticker) {
                    typefaceAdapter.updateCheckPosition(typefaceAdapter.getItemPosition(it.typefaceId))
                    colorAdapter.updateCheckPosition(colorAdapter.getItemPosition(it.color))
                    this@BeautifyActivity.findViewById<SeekBar>(R.id.j0).progress = (it.opacity - 55) / 2
                }
            }
        }
        findViewById<SeekBar>(R.id.j0).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(p0: SeekBar?, value: Int, p2: Boolean) {
                // Live label using the 55 + 2 * value mapping; value 10 shows 75.
                findViewById<TextView>(R.id.s0).text = "${55 + value * 2}"
            }

            override fun onStartTrackingTouch(p0: SeekBar?) {
            }

            // The sticker itself changes only when the drag ends, and only if the current sticker
            // is a TextSticker.
            override fun onStopTrackingTouch(p0: SeekBar?) {
                findViewById<StickerView>(R.id.m0).also { smp ->
                    smp.currentSticker?.apply {
                        if (this is TextSticker) {
                            opacity = 55 + this@BeautifyActivity.findViewById<SeekBar>(R.id.j0).progress * 2
                            smp.invalidate()
                        }
                    }
                }
            }
        })

        //字体列表
        thread {
            // Typefaces are created from asset files on a worker thread, and the finished list is
            // handed to the adapter on the UI thread. If assets.list returns null, only
            // Typeface.DEFAULT is listed.
            val typefaceList = mutableListOf<Typeface>()
            typefaceList.add(Typeface.DEFAULT)
            assets.list("typeface")?.forEach { fontName ->
                val typeface = Typeface.createFromAsset(assets, "typeface/" + fontName)
                typefaceList.add(typeface)
            }
            runOnUiThread {
                typefaceAdapter.replaceData(typefaceList)
            }
        }
    }

    /**
     * Sticker panel. Opening it settles a pending drawing first. Each grid tap adds one more
     * sticker, and nothing is baked until confirmSticker runs.
     */
    private fun setupStickerPanel() {
        findViewById<QMUIAlphaTextView>(R.id.V).setOnClickListener {
            confirmGraffiti {
                showPanel(findViewById(R.id.l))
            }
        }
        findViewById<QMUIAlphaImageButton>(R.id.G).setOnClickListener {
            hidePanel(findViewById<ConstraintLayout>(R.id.l))
        }
        findViewById<QMUIAlphaImageButton>(R.id.N).setOnClickListener {
            hidePanel(findViewById<ConstraintLayout>(R.id.l))
        }
        stickerAdapter = FrameAdapter2(FrameModel.loadSticker()).apply {
            setOnItemClickListener { _, _, position ->
                getItem(position).also {
                    StickerUtils.addSticker(findViewById<StickerView>(R.id.m0), it.iconBig)
                }
            }
        }
        findViewById<RecyclerView>(R.id.d0).apply {
            // Four stickers per row.
            layoutManager = GridLayoutManager(this@BeautifyActivity, 4)
            stickerAdapter.also { adapter = it }
        }
    }

    /**
     * Frame panel. A tap replaces the frame view's background with the item's iconBig, so only one
     * frame is active at a time.
     */
    private fun setupFramePanel() {
        findViewById<QMUIAlphaTextView>(R.id.S).setOnClickListener {
            showPanel(findViewById(R.id.j))
        }
        findViewById<QMUIAlphaImageButton>(R.id.E).setOnClickListener {
            // This close button also removes the frame by setting a plain colour background.
            // composeFrameBitmap then finds no BitmapDrawable and skips the frame layer. The other
            // close button keeps the chosen frame.
            findViewById<View>(R.id.w0).setBackgroundColor(Color.TRANSPARENT)
            hidePanel(findViewById<ConstraintLayout>(R.id.j))
        }
        findViewById<QMUIAlphaImageButton>(R.id.L).setOnClickListener {
            hidePanel(findViewById<ConstraintLayout>(R.id.j))
        }
        frameAdapter = FrameAdapter2().apply {
            setOnItemClickListener { _, _, position ->
                getItem(position).also {
                    findViewById<View>(R.id.w0).setBackgroundResource(it.iconBig)
                }
            }
        }
        findViewById<RecyclerView>(R.id.c0).apply {
            layoutManager = GridLayoutManager(this@BeautifyActivity, 4)
            frameAdapter.also { adapter = it }
        }
    }

    /**
     * Filter panel. A tap sets a FilterFactory filter on the player for live preview, and the same
     * checked position later decides whether export re-renders the video.
     */
    private fun setupFilterPanel() {
        findViewById<QMUIAlphaTextView>(R.id.R).setOnClickListener {
            showPanel(findViewById(R.id.i))
        }
        findViewById<QMUIAlphaImageButton>(R.id.D).setOnClickListener {
            hidePanel(findViewById<ConstraintLayout>(R.id.i))
        }
        findViewById<QMUIAlphaImageButton>(R.id.K).setOnClickListener {
            hidePanel(findViewById<ConstraintLayout>(R.id.i))
        }
        filterAdapter =
            FilterAdapter(ContextCompat.getColor(this@BeautifyActivity, com.sgs.hsaz.kwr.R.color.colorPrimary)).apply {
                setOnItemClickListener { _, _, position ->
                    if (updateCheckPosition(position)) {
                        findViewById<NiceVideoFilterPlayer>(R.id.y0).setFilter(
                            FilterFactory.create(
                                getItem(position).filterType
                            )
                        )
                    }
                }
            }
        findViewById<RecyclerView>(R.id.b0).apply {
            layoutManager = LinearLayoutManager(this@BeautifyActivity, RecyclerView.HORIZONTAL, false)
            (itemAnimator as SimpleItemAnimator).run {
                supportsChangeAnimations = false
            }
            filterAdapter.also { adapter = it }
        }
    }

    /**
     * Timeline. Scrolling seeks the player once the scroll settles, and frames extracted from path
     * are added as thumbnails.
     */
    private fun setupTimeline() {
        findViewById<MyHorizontalScrollView>(R.id.u).setScrollViewListener { state, offset ->
            when (state) {
                MyHorizontalScrollView.ScrollState.IDLE -> {
                    // The inverse of the handler mapping: offset 525 px with 50dp = 150 px seeks
                    // to 525 / 150 * 1000 = 3500 ms.
                    val seekPosition = (offset * 1.0 / QMUIDisplayHelper.dp2px(this, 50) * 1000).toLong()
                    findViewById<NiceVideoFilterPlayer>(R.id.y0).seekTo(seekPosition)
                    findViewById<TextView>(R.id.t0).text = "${
                        NiceUtil.formatTime(seekPosition)
                    }" + "/" + NiceUtil.formatTime(findViewById<NiceVideoFilterPlayer>(R.id.y0).duration)
                    // Playback may drive the scroll again only after this seek; any other scroll
                    // state hands control to the user.
                    fromUser = true
                }
                else -> fromUser = false
            }
        }
        // Adds half a screen width of scrollable space after the last thumbnail.
        findViewById<LinearLayout>(R.id.x).setPadding(0, 0, QMUIDisplayHelper.getScreenWidth(this) / 2, 0)
        // Each frame is posted to the strip, so the view changes on the UI thread whatever thread
        // getFrames calls back on.
        VideoFrameUtils.getFrames(path) { frame ->
            findViewById<LinearLayout>(R.id.x).post { addFrameThumbnail(frame) }
        }
    }

    /**
     * Inflates one thumbnail without attaching it, so childCount does not yet include it when the
     * label is computed. The first frame reads 1000 ms, the second 2000 ms.
     */
    private fun addFrameThumbnail(frame: Bitmap) {

        val inflater = LayoutInflater.from(this)
        findViewById<LinearLayout>(R.id.x).addView(
            inflater.inflate(
                com.sgs.hsaz.kwr.R.layout.item_baeutify,
                findViewById<LinearLayout>(R.id.x),
                false
            ).apply {
                findViewById<ImageView>(R.id.w).setImageBitmap(frame)
                val time = (this@BeautifyActivity.findViewById<LinearLayout>(R.id.x).childCount + 1) * 1000L
                findViewById<TextView>(R.id.r0).text = TimeUtils.formatTime(time)
            }
        )
    }

    /**
     * Two text buttons act as a mute and sound pair. The active one is tinted with the primary
     * colour and the other white, and haveVol holds the level to return to.
     */
    private fun setupVolumeControls() {
        val primaryColor = ContextCompat.getColor(this, com.sgs.hsaz.kwr.R.color.colorPrimary)

        // setCompoundDrawables draws nothing without bounds, so bounds are set to the drawable's
        // minimum size first; the icon tint and the text share one colour.
        fun styleTextButton(view: TextView, @DrawableRes icon: Int, @ColorInt color: Int) {
            val drawable = ContextCompat.getDrawable(this, icon)
            drawable?.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
            drawable?.setTint(color)
            view.setCompoundDrawables(null, drawable, null, null)
            view.setTextColor(color)
        }

        fun setupVolumeButtons() {
            haveVol = findViewById<NiceVideoFilterPlayer>(R.id.y0).volume
            // A player that starts at 0 still needs a level to restore, so half of maxVolume is
            // used; a maximum of 15 gives 7.
            if (haveVol == 0) {
                haveVol = findViewById<NiceVideoFilterPlayer>(R.id.y0).maxVolume / 2
                styleTextButton(
                    findViewById(R.id.U),
                    com.sgs.hsaz.kwr.R.mipmap.ic_beautify_mute,
                    primaryColor
                )
            } else {
                styleTextButton(
                    findViewById(R.id.X),
                    com.sgs.hsaz.kwr.R.mipmap.ic_beautify_voice,
                    primaryColor
                )
            }
            findViewById<QMUIAlphaTextView>(R.id.U).setOnClickListener {
                // Muting acts only when sound is on, and it saves the current level first so the
                // sound button can restore it.
                if (findViewById<NiceVideoFilterPlayer>(R.id.y0).volume != 0) {
                    haveVol = findViewById<NiceVideoFilterPlayer>(R.id.y0).volume
                    findViewById<NiceVideoFilterPlayer>(R.id.y0).volume = 0
                    styleTextButton(
                        findViewById(R.id.U),
                        com.sgs.hsaz.kwr.R.mipmap.ic_beautify_mute,
                        primaryColor
                    )
                    styleTextButton(
                        findViewById(R.id.X),
                        com.sgs.hsaz.kwr.R.mipmap.ic_beautify_voice,
                        Color.WHITE
                    )
                }
            }
            findViewById<QMUIAlphaTextView>(R.id.X).setOnClickListener {
                // Restores haveVol and swaps the highlight; a click while already at that level
                // does nothing.
                if (findViewById<NiceVideoFilterPlayer>(R.id.y0).volume != haveVol) {
                    findViewById<NiceVideoFilterPlayer>(R.id.y0).volume = haveVol
                    styleTextButton(
                        findViewById(R.id.U),
                        com.sgs.hsaz.kwr.R.mipmap.ic_beautify_mute,
                        Color.WHITE
                    )
                    styleTextButton(
                        findViewById(R.id.X),
                        com.sgs.hsaz.kwr.R.mipmap.ic_beautify_voice,
                        primaryColor
                    )
                }
            }
        }
        setupVolumeButtons()
    }

    /**
     * Export entry point. Posting to the top bar runs the work on the UI thread after the current
     * message. Playback is paused. Then a pending drawing and pending stickers are settled by
     * dialog, in that order, and only then do the loading tip and the export start.
     */
    override fun onAdClosed() {
        findViewById<QMUITopBarLayout>(R.id.o0).post {
            if (findViewById<NiceVideoFilterPlayer>(R.id.y0).isPlaying || findViewById<NiceVideoFilterPlayer>(R.id.y0).isPausedState) {
                findViewById<NiceVideoFilterPlayer>(R.id.y0).pause()
            }
            confirmGraffiti {
                confirmSticker {
                    showLoading("正在导出")
                    // Position 0 means no filter, so the source file goes straight to saveResult;
                    // any other filter is rendered into a new file first.
                    if (filterAdapter.checkedPosition == 0) {
                        saveResult(path)
                    } else {
                        applyVideoFilter()
                    }
                }
            }
        }
    }

    /**
     * Runs action at once when the GraffitiView is hidden, meaning no drawing is pending.
     * Otherwise a dialog that back and outside taps cannot close asks whether to keep the drawing.
     * Either choice clears and hides the view before action runs.
     */
    private fun confirmGraffiti(action: () -> Unit) {
        if (findViewById<GraffitiView>(R.id.t).visibility != View.VISIBLE) {
            action.invoke()
            return
        }
        QMUIDialog.MessageDialogBuilder(this).setCancelable(false)
            .setCanceledOnTouchOutside(false)
            .setMessage("是否应用当前涂鸦")
            .addAction("不应用") { dialog, index ->
                dialog.dismiss()
                findViewById<GraffitiView>(R.id.t).clear()
                findViewById<GraffitiView>(R.id.t).visibility = View.GONE
                action.invoke()
            }
            .addAction("应用") { dialog, index ->
                dialog.dismiss()
                // The drawing bitmap is merged into the mask before clear() runs on the view.
                setMaskBitmap(Bitmap.createBitmap(findViewById<GraffitiView>(R.id.t).paintBit))
                findViewById<GraffitiView>(R.id.t).clear()
                findViewById<GraffitiView>(R.id.t).visibility = View.GONE
                action.invoke()
            }.show()
    }

    /**
     * Runs action at once when the StickerView is empty. Otherwise the dialog's first choice runs
     * action with the stickers left in place. The second choice bakes them into the mask and
     * removes them first.
     */
    private fun confirmSticker(action: () -> Unit) {
        if (findViewById<StickerView>(R.id.m0).isEmpty) {
            action.invoke()
        } else {
            QMUIDialog.MessageDialogBuilder(this).setCancelable(false)
                .setCanceledOnTouchOutside(false)
                .setMessage("是否应用当前修改")
                .addAction("不应用") { dialog, index ->
                    dialog.dismiss()
                    action.invoke()
                }
                .addAction("应用") { dialog, index ->
                    dialog.dismiss()
                    findViewById<StickerView>(R.id.m0).also { smp ->
                        smp.setLocked(true)
                        setMaskBitmap(smp.createBitmap())
                        smp.clearAll()
                        smp.setLocked(false)
                    }
                    action.invoke()
                }.show()
        }
    }

    /**
     * Builds a new list per call, so each colour adapter gets its own instance. Black is at index
     * 0 and white at 1, then 19 parsed colours follow, 21 in all.
     */
    private fun buildColorPalette(): ArrayList<Int> {
        return arrayListOf<Int>().apply {
            add(Color.BLACK)
            add(Color.WHITE)
            listOf(
                "#f44336",
                "#e91e63",
                "#9c27b0",
                "#673ab7",
                "#3f51b5",
                "#2196f3",
                "#03a9f4",
                "#00bcd4",
                "#009688",
                "#4caf50",
                "#8bc34a",
                "#cddc39",
                "#ffeb3b",
                "#ffc107",
                "#ff9800",
                "#ff5722",
                "#795548",
                "#9e9e9e",
                "#607d8b"
            ).forEach {
                add(Color.parseColor(it))
            }
        }
    }

    /**
     * Collects baked edits in one bitmap held as a view background. The first bake sets sb
     * directly. Later bakes are combined with the existing bitmap through BitmapUtils.overlay,
     * using the video's size and offset 0,0. composeFrameBitmap reads this background at export.
     */
    private fun setMaskBitmap(sb: Bitmap) {
        if (findViewById<View>(R.id.x0).background is BitmapDrawable) {
            val db = (findViewById<View>(R.id.x0).background as BitmapDrawable).bitmap
            val bit = BitmapUtils.overlay(
                db,
                sb,
                findViewById<NiceVideoFilterPlayer>(R.id.y0).videoWidth,
                findViewById<NiceVideoFilterPlayer>(R.id.y0).videoHeight,
                0f,
                0f
            )
            findViewById<View>(R.id.x0).background = BitmapDrawable(resources, bit)
        } else {
            findViewById<View>(R.id.x0).background = BitmapDrawable(resources, sb)
        }

    }

    /**
     * Renders the previewed filter into a new mp4 in the app cache using the player's composer
     * parameters, then continues with saveResult on that file. On failure it deletes the output
     * path and clears the loading state on the UI thread.
     */
    private fun applyVideoFilter() {
        val params = findViewById<NiceVideoFilterPlayer>(R.id.y0).comproserParams
        params.destPath =
            "${App.getContext().cachePath}/${FileUtils.newVideoName()}.mp4"
        videoComposer = VideoComposer(params).apply {
            setListener(object : VideoComposer.Listener {
                override fun onProgress(progress: Double) {
                    println("doFilter---onProgress: $progress")
                }

                // The rendered file has a new name, so it differs from path and saveResult goes on
                // to export it.
                override fun onCompleted() {
                    println("doFilter---onCompleted")
                    //滤镜处理结束
                    saveResult(params.destPath)
                }

                override fun onFailed(exception: Exception) {
                    println("doFilter---onFailed()")
                    runOnUiThread {
                        hideLoading()
                        FileUtils.delete(params.destPath)
                        showErrorTip(
                            findViewById(R.id.o0),
                            "保存失败！视频格式不支持或被处理过"
                        )
                    }
                }
            })
            start()
        }
    }

    /**
     * Final step for a video file. With an overlay image it hands both files to FFmpeg. Without
     * one it copies the video to the save directory, unless nothing changed.
     */
    private fun saveResult(vPath: String) {
        val pPath = composeFrameBitmap()
        if (pPath.isNullOrEmpty()) {
            // Nothing is exported only when the unfiltered source is still path, no activity
            // result replaced it, and no frame or mask exists.
            if (vPath == path && !modified) {
                runOnUiThread {
                    hideLoading()
                    showNormalTip(findViewById(R.id.o0), "未修改视频，无需导出")
                }
            } else {
                exportVideo(vPath)
            }
            return
        }
        // The FFmpeg job is started on the UI thread, so its subscriber is created and subscribed
        // there.
        runOnUiThread {
            overlayWithFfmpeg(vPath, pPath)
        }
    }

    /**
     * Combines the frame view's bitmap background with the mask view's bitmap background through
     * BitmapUtils.overlay, frame first. The result is scaled to the video size and saved to the
     * cache, and the saved path is returned. Returns null when neither background is a
     * BitmapDrawable.
     */
    private fun composeFrameBitmap(): String? {
        var frameBitmap: Bitmap? = null
        if (findViewById<View>(R.id.w0).background is BitmapDrawable) {
            frameBitmap = (findViewById<View>(R.id.w0).background as BitmapDrawable).bitmap
        }
        if (findViewById<View>(R.id.x0).background is BitmapDrawable) {
            val maskBitmap = (findViewById<View>(R.id.x0).background as BitmapDrawable).bitmap
            frameBitmap = if (frameBitmap == null) {
                maskBitmap
            } else {
                BitmapUtils.overlay(
                    frameBitmap,
                    maskBitmap,
                    findViewById<NiceVideoFilterPlayer>(R.id.y0).videoWidth,
                    findViewById<NiceVideoFilterPlayer>(R.id.y0).videoHeight,
                    0f,
                    0f
                )
            }
        }
        if (frameBitmap != null) {
            // Scales each axis to the video size on its own: a 720x1280 bitmap for a 1080x1920
            // video gets 1.5 on both axes, and a different aspect ratio is stretched, not cropped.
            val matrix = Matrix().apply {
                postScale(
                    findViewById<NiceVideoFilterPlayer>(R.id.y0).videoWidth * 1f / frameBitmap.width,
                    findViewById<NiceVideoFilterPlayer>(R.id.y0).videoHeight * 1f / frameBitmap.height
                )
            }
            val bit = Bitmap.createBitmap(
                frameBitmap,
                0,
                0,
                frameBitmap.width,
                frameBitmap.height,
                matrix,
                true
            )
            return BitmapUtils.saveBitmap(this, bit, App.getContext().cachePath)
        }
        return null
    }

    /**
     * Used when there is nothing to overlay. It copies the file under a new name into the save
     * directory and refreshes the gallery. Then, on the UI thread, it closes the screen with
     * RESULT_OK.
     */
    private fun exportVideo(vPath: String) {
        val destPath =
            "${App.getContext().saveDir}/${FileUtils.newVideoName()}.mp4"
        FileUtils.copy(vPath, destPath)
        MediaUtils.refreshGallery(this, destPath)
        runOnUiThread {
            hideLoading()
            Toast.makeText(this, "导出成功", Toast.LENGTH_SHORT).show()
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    /**
     * Hides only the first visible panel, checked in the order filter, frame, sticker, text,
     * drawing, then defers to the base class.
     */
    override fun hideOpenPanel() {
        if (findViewById<ConstraintLayout>(R.id.i).visibility == View.VISIBLE) {
            hidePanel(findViewById<ConstraintLayout>(R.id.i))
        } else if (findViewById<ConstraintLayout>(R.id.j).visibility == View.VISIBLE) {
            hidePanel(findViewById<ConstraintLayout>(R.id.j))
        } else if (findViewById<ConstraintLayout>(R.id.l).visibility == View.VISIBLE) {
            hidePanel(findViewById<ConstraintLayout>(R.id.l))
        } else if (findViewById<ConstraintLayout>(R.id.m).visibility == View.VISIBLE) {
            hidePanel(findViewById<ConstraintLayout>(R.id.m))
        } else if (findViewById<ConstraintLayout>(R.id.k).visibility == View.VISIBLE) {
            hidePanel(findViewById<ConstraintLayout>(R.id.k))
        }
        super.hideOpenPanel()
    }

    /**
     * Slides a panel up from the bottom over 200 ms.
     */
    private fun showPanel(view: View) {
        QMUIViewHelper.slideIn(
            view,
            200,
            null,
            true,
            QMUIDirection.BOTTOM_TO_TOP
        )
    }

    /**
     * Slides a panel back down over 200 ms; what the panel edits, such as a pending drawing, is
     * left as it is.
     */
    private fun hidePanel(view: View) {
        QMUIViewHelper.slideOut(
            view,
            200,
            null,
            true,
            QMUIDirection.TOP_TO_BOTTOM
        )
    }

    /**
     * Releases the player and stops the scroll loop. It also disposes of or releases any FFmpeg or
     * filter job still held.
     */
    override fun onDestroy() {
        findViewById<NiceVideoFilterPlayer>(R.id.y0)?.release()
        progressHandler.removeMessages(0)
        ffmpegSubscriber?.dispose()
        videoComposer?.release()
        super.onDestroy()
    }

    /**
     * Pauses playback whenever the screen leaves the foreground.
     */
    override fun onPause() {
        super.onPause()
        findViewById<NiceVideoFilterPlayer>(R.id.y0).pause()
    }

    companion object {
        /**
         * Launch helper; a null context starts nothing. Type 1 opens the sticker panel on arrival.
         */
        fun start(context: Context?, media: String, type: Int) {
            context?.startActivity<BeautifyActivity>(
                "PATH" to media,
                "type" to type
            )
        }
    }

    /**
     * Builds the FFmpeg command -i video -i image -filter_complex overlay output. The image is
     * placed over the video at the overlay filter's default top-left position, and the output is a
     * new mp4 in the save directory.
     */
    private fun overlayWithFfmpeg(vPath: String, pPath: String) {
        val destPath =
            "${App.getContext().saveDir}/${FileUtils.newVideoName()}.mp4"

        val builder = RxFFmpegCommandList()
        builder.append("-i")
        builder.append(vPath)
        builder.append("-i")
        builder.append(pPath)
        builder.append("-filter_complex")
        builder.append("overlay")
        builder.append(destPath)

        // onFinish mirrors the ending of exportVideo: clear loading, toast, refresh the gallery,
        // set RESULT_OK and finish. onError only clears loading and shows a tip, so the screen
        // stays open.
        ffmpegSubscriber = object : RxFFmpegSubscriber() {
            override fun onFinish() {
                println("beauty-onFinish")
                this@BeautifyActivity.hideLoading()
                Toast.makeText(this@BeautifyActivity, "导出成功", Toast.LENGTH_SHORT).show()
                MediaUtils.refreshGallery(this@BeautifyActivity.mContext, destPath)
                setResult(Activity.RESULT_OK)
                finish()
            }

            override fun onProgress(progress: Int, progressTime: Long) {
                println("beauty-onProgress: $progress")
            }

            override fun onCancel() {
                println("beauty-onCancel")
            }

            override fun onError(message: String) {
                println("beauty-onError")
                this@BeautifyActivity.hideLoading()
                showErrorTip(
                    findViewById(R.id.o0),
                    "导出失败，可能视频被处理过或格式支持"
                )
            }
        }
        RxFFmpegInvoke.getInstance()
            .runCommandRxJava(builder.build()).subscribe(ffmpegSubscriber)
    }
}
