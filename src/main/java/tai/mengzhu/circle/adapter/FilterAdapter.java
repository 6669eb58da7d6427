/*
 * Lists every FilterItem.all entry with its icon and name. The row at checkPosition, index 0 by
 * default, draws its name in selectedColor and shows its marker, while every other name is drawn
 * white.
 */
package tai.mengzhu.circle.adapter;

import android.graphics.Color;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.marvhong.videoeffect.filter.FilterItem;
import com.sgs.hsaz.kwr.R;

/**
 * All filters, the first (no filter) checked; the checked name takes the selected colour.
 */
public class FilterAdapter extends BaseCheckPositionAdapter<FilterItem, BaseViewHolder> {
    /**
     * Colour for the checked row's name, fixed when the adapter is built.
     */
    private final int selectedColor;

    public FilterAdapter(int selectedColor) {
        super(R.layout.item_filter, FilterItem.all());
        this.selectedColor = selectedColor;
    }

    @Override
    protected void convert(@NonNull BaseViewHolder holder, FilterItem item) {
        boolean checked = checkPosition == getItemPosition(item);
        holder.setImageResource(R.id.qiv2_item, item.icon);
        TextView tv = holder.getView(R.id.tv_item);
        tv.setText(item.name);
        tv.setTextColor(checked ? selectedColor : Color.WHITE);
        holder.setVisible(R.id.v_item, checked);
    }
}
