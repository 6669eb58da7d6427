/*
 * Lets the user pick a filter from a horizontal list, preview it live on the video player and
 * export the filtered video. Tapping an item builds a filter from its type and hands it to the
 * player. Exporting takes the player's composer parameters, sets a new output path and runs a
 * VideoComposer. ExportListener reports the result back through onProcessError or onProcessFinish.
 */
package tai.mengzhu.circle.activty.function

import android.content.Context
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.marvhong.videoeffect.composer.ComposerParams
import com.marvhong.videoeffect.composer.VideoComposer
import com.marvhong.videoeffect.filter.FilterFactory
import com.marvhong.videoeffect.filter.FilterItem
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction
import com.sgs.hsaz.kwr.R
import com.quexin.pickmedialib.FileUtils
import com.quexin.pickmedialib.util.MediaUtils
import com.xiao.nicevideoplayer.NiceVideoFilterPlayer

import org.jetbrains.anko.startActivity

import tai.mengzhu.circle.App
import tai.mengzhu.circle.R.id
import tai.mengzhu.circle.adapter.BaseCheckPositionAdapter

class FilterActivity : BaseFunctionActivity() {

    /**
     * Null until the first export starts; onDestroy releases it only if it was set.
     */
    private var exporter: VideoComposer? = null
    private lateinit var mFilterAdapter: BaseCheckPositionAdapter<FilterItem, BaseViewHolder>

    override fun getLayoutId(): Int = R.layout.activity_fun_filter

    override fun initViews() {
        super.initViews()

        findViewById<QMUITopBarLayout>(id.topBar).setTitle("视频滤镜")

        showBannerAd( findViewById(id.bannerView),  findViewById(id.bannerView2))

        // Starts with the first item checked. convert marks an item as selected, and shows its
        // indicator view, only when its position equals checkPosition.
        mFilterAdapter =  object : BaseCheckPositionAdapter<FilterItem, BaseViewHolder>(
            R.layout.item_filter,
            FilterItem.all()
        ) {
            init {
                checkPosition = 0
            }

            override fun convert(holder: BaseViewHolder, item: FilterItem) {
                holder.setImageResource(
                    R.id.qiv2_item,
                    item.icon
                )
                val tv = holder.getView<TextView>(R.id.tv_item)
                tv.setText(item.name)
                tv.isSelected = checkPosition == getItemPosition(item)
                holder.setVisible(R.id.v_item, tv.isSelected)
            }
        }

        // The player's filter is replaced only when updateCheckPosition(position) returns true.
        mFilterAdapter.setOnItemClickListener { adapter, view, position ->
            if (mFilterAdapter.updateCheckPosition(position)) {
                findViewById<NiceVideoFilterPlayer>(id.video_player).setFilter(
                    FilterFactory.create(mFilterAdapter.getItem(position).filterType)
                )
            }
        }

        findViewById<RecyclerView>(id.recycler_filter).run {
            layoutManager = LinearLayoutManager(this@FilterActivity.mContext, LinearLayoutManager.HORIZONTAL, false)
            (itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
            adapter = mFilterAdapter
        }
    }

    override fun onStartProcess() {
        // Position 0, the first entry of FilterItem.all(), counts as no filter, so nothing is
        // exported.
        if (mFilterAdapter.getCheckedPosition() == 0) {
            showNormalTip( findViewById<QMUITopBarLayout>(id.topBar), "未使用滤镜，无需导出")
            return
        }
        showLoading("正在导出")

        val player = findViewById<NiceVideoFilterPlayer>(id.video_player)
        val params = player.comproserParams
        // The output goes into the app's save directory with a fresh name from newVideoName. It is
        // set on the params before the composer is built from them.
        params.destPath = App.getContext().getSaveDir() + "/VID_" + FileUtils.newVideoName() + ".mp4"
        // Kept in a field so onDestroy can call release() on it.
        exporter = VideoComposer(params)
        exporter?.setListener(ExportListener(this, params))
        exporter?.start()
    }

    /**
     * A null or empty error falls back to the built-in message. The dialog can only be closed
     * through its button.
     */
    override fun onProcessError(error: String?) {
        hideLoading()
        QMUIDialog.MessageDialogBuilder(mContext)
            .setMessage(if (error.isNullOrEmpty()) "渲染滤镜失败，视频有误或格式不支持！" else error)
            .setCancelable(false)
            .setCanceledOnTouchOutside(false)
            .addAction("确定", DismissClickListener)
            .show()
    }

    override fun onProcessFinish(savePath: String) {
        hideLoading()
        MediaUtils.refreshGallery(mContext, savePath)
        Toast.makeText(this, "导出成功~", Toast.LENGTH_SHORT).show()
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        exporter?.release()
    }

    /**
     * Forwards composer results through runOnUiThread, so the dialog, toast and finish run on the
     * main thread. Progress reports are ignored.
     */
    private class ExportListener(
        private val activity: FilterActivity,
        private val params: ComposerParams
    ) :
        VideoComposer.Listener {
        override fun onProgress(progress: Double) {}

        override fun onFailed(exception: Exception) {
            activity.runOnUiThread {
                // The exception is dropped and null is passed, so the user always sees the default
                // failure message.
                activity.onProcessError(null)
            }
        }

        override fun onCompleted() {
            activity.runOnUiThread {
                activity.onProcessFinish(params.destPath)
            }
        }
    }

    private object DismissClickListener :
        QMUIDialogAction.ActionListener {
        override fun onClick(dialog: QMUIDialog, index: Int) {
            dialog.dismiss()
        }
    }

    companion object {
        /**
         * Does nothing for a null context. The path travels as the "Video" extra.
         */
        fun start(context: Context?, media: String) {
            context?.startActivity<FilterActivity>("Video" to media)
        }
    }
}
