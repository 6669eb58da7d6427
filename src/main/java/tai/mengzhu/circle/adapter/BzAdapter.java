/*
 * Loads each URL string into the row's image through Glide and shows a default picture while it
 * loads. Because row views are reused, each bind replaces the request the view had before.
 */
package tai.mengzhu.circle.adapter;

import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.sgs.hsaz.kwr.R;

import java.util.List;

/**
 * Wallpaper thumbnails, one URL each.
 */
public class BzAdapter extends BaseQuickAdapter<String, BaseViewHolder> {
    public BzAdapter(List<String> data) {
        super(R.layout.item_bz, data);
    }

    @Override
    protected void convert(@NonNull BaseViewHolder holder, String item) {
        Glide.with(getContext())
                .load(item)
                .placeholder(R.mipmap.img_default)
                .into((ImageView) holder.getView(R.id.iv_item));
    }
}
