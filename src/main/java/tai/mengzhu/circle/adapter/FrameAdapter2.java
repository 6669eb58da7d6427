/*
 * Shows the iconBig drawable of each FrameModel in a grid cell. The constructor without arguments
 * fills the grid with FrameModel.loadFrame, and the list constructor takes any list, such as the
 * one from loadSticker.
 */
package tai.mengzhu.circle.adapter;

import androidx.annotation.NonNull;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.sgs.hsaz.kwr.R;

import java.util.List;

import tai.mengzhu.circle.entity.FrameModel;

/**
 * A grid of frames, or of any other FrameModel list such as the stickers.
 */
public class FrameAdapter2 extends BaseQuickAdapter<FrameModel, BaseViewHolder> {
    public FrameAdapter2() {
        this(FrameModel.loadFrame());
    }

    public FrameAdapter2(List<FrameModel> data) {
        super(R.layout.item_frame, data);
    }

    @Override
    protected void convert(@NonNull BaseViewHolder holder, FrameModel item) {
        holder.setImageResource(R.id.iv_item, item.iconBig);
    }
}
