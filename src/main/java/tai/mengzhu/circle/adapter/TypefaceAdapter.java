/*
 * Starts with no data, so it shows nothing until a list is set. Each row draws its text in its own
 * Typeface and marks the checked row through the view's selected state, which the item layout can
 * style.
 */
package tai.mengzhu.circle.adapter;

import android.graphics.Typeface;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.sgs.hsaz.kwr.R;

/**
 * Fonts, each shown as a sample in itself; filled later by replaceData.
 */
public class TypefaceAdapter extends BaseCheckPositionAdapter<Typeface, BaseViewHolder> {
    public TypefaceAdapter() {
        super(R.layout.item_typeface, null);
    }

    @Override
    protected void convert(@NonNull BaseViewHolder holder, Typeface item) {
        TextView tv = holder.getView(R.id.tv_item);
        tv.setTypeface(item);
        tv.setSelected(checkPosition == holder.getLayoutPosition());
    }
}
