package tai.mengzhu.circle.activty.function

import android.content.Context
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.marvhong.videoeffect.g.g_2
import com.marvhong.videoeffect.i.a
import com.marvhong.videoeffect.i.b
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.sgs.hsaz.kwr.R
import com.xiao.nicevideoplayer.NiceVideoFilterPlayer

import org.jetbrains.anko.startActivity

import tai.mengzhu.circle.App
import tai.mengzhu.circle.R.id
import tai.mengzhu.circle.adapter.BaseCheckPositionAdapter

/**
 * Previews filters on the player and exports the checked filter to a new mp4 under the app save
 * directory.
 */
class FilterActivity : BaseFunctionActivity() {

    private var exporter: g_2? = null
    private lateinit var mFilterAdapter: BaseCheckPositionAdapter<b, BaseViewHolder>

    override fun getLayoutId(): Int = R.layout.activity_fun_filter

    override fun init() {
        super.init()

        findViewById<QMUITopBarLayout>(id.topBar).setTitle("视频滤镜")

        loadAdLayout( findViewById(id.bannerView),  findViewById(id.bannerView2))

        mFilterAdapter =  object : BaseCheckPositionAdapter<b, BaseViewHolder>(
            R.layout.item_filter,
            a.d()
        ) {
            init {
                // Item 0 starts checked, and onStartProcess treats index 0 as having no filter to
                // export.
                checkPosition = 0
            }

            override fun convert(holder: BaseViewHolder, item: b) {
                holder.setImageResource(
                    R.id.qiv2_item,
                    a.b(item)
                )
                val tv = holder.getView<TextView>(R.id.tv_item)
                tv.setText(a.a(item))
                // Selection is derived from checkPosition on every bind, so rebinding an item is
                // enough to show or hide its marker.
                tv.isSelected = checkPosition == getItemPosition(item)
                holder.setVisible(R.id.v_item, tv.isSelected)
            }
        }

        mFilterAdapter.X { adapter, view, position ->
            if (mFilterAdapter.updateCheckPosition(position)) {
                findViewById<NiceVideoFilterPlayer>(id.video_player).setFilter(
                    a.c(mFilterAdapter.getItem(position))
                )
            }
        }

        findViewById<RecyclerView>(id.recycler_filter).run {
            layoutManager = LinearLayoutManager(this@FilterActivity.context, LinearLayoutManager.HORIZONTAL, false)
            (itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
            adapter = mFilterAdapter
        }
    }

    override fun onStartProcess() {
        if (mFilterAdapter.getCheckedPosition() == 0) {
            showNormalTip( findViewById<QMUITopBarLayout>(id.topBar), "未使用滤镜，无需导出")
            return
        }
        showLoading("正在导出")

        val player = findViewById<NiceVideoFilterPlayer>(id.video_player)
        val parmaters = player.comproserParams
        // destPath is written into the player's own parameters object; ExportListener reads the
        // same path back when export finishes.
        parmaters.destPath = App.getContext().getSaveDir() + "/VID_" + com.quexin.pickmedialib.b.d() + ".mp4"
        // Kept in a field so onDestroy can call f() on it.
        exporter = g_2(parmaters)
        exporter?.h(ExportListener(this, parmaters))
        exporter?.i()
    }

    override fun onProcessError(error: String?) {
        hideLoading()
        QMUIDialog.a(context)
            .C(if (error.isNullOrEmpty()) "渲染滤镜失败，视频有误或格式不支持！" else error)
            .u(false)
            .t(false)
            .c("确定", DismissClickListener)
            .w()
    }

    override fun onProcessFinish(savePath: String) {
        hideLoading()
        com.quexin.pickmedialib.f.a.p(context, savePath)
        Toast.makeText(this, "导出成功~", Toast.LENGTH_SHORT).show()
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        exporter?.f()
    }

    /**
     * Every callback posts to the UI thread because each one touches dialogs, toasts or finish().
     */
    private class ExportListener(
        private val activity: FilterActivity,
        private val params: com.marvhong.videoeffect.a
    ) :
        g_2.b {
        override fun a(d: Double) {}

        override fun b(e: Exception) {
            activity.runOnUiThread {
                activity.onProcessError(null)
            }
        }

        override fun c() {
            activity.runOnUiThread {
                activity.onProcessFinish(params.destPath)
            }
        }
    }

    private object DismissClickListener :
        com.qmuiteam.qmui.widget.dialog.b.b_2 {
        override fun a(dialog: QMUIDialog, index: Int) {
            dialog.dismiss()
        }
    }

    companion object {
        fun start(context: Context?, media: String) {
            // The path travels under the key "Video"; a null context does nothing.
            context?.startActivity<FilterActivity>("Video" to media)
        }
    }
}
