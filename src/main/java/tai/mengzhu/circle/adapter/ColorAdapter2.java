/*
 * Uses each Integer as the swatch colour. The marker is visible only on the row whose layout
 * position equals checkPosition.
 */
package tai.mengzhu.circle.adapter;

import androidx.annotation.NonNull;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.sgs.hsaz.kwr.R;

import java.util.List;

/**
 * Colour swatches; the checked one shows its marker.
 */
public class ColorAdapter2 extends BaseCheckPositionAdapter<Integer, BaseViewHolder> {
    public ColorAdapter2(List<Integer> data) {
        super(R.layout.item_color, data);
    }

    @Override
    protected void convert(@NonNull BaseViewHolder holder, Integer item) {
        holder.setBackgroundColor(R.id.v_color, item);
        holder.setVisible(R.id.v_check, checkPosition == holder.getLayoutPosition());
    }
}
