// Stand-in for the magic-show library's crop ratio list: free, 1:1, 3:4, 4:3, 9:16, 16:9 as
// TextViews; a tap checks the item and reports its CropModel.
package com.zero.magicshow.adapter;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.List;

public class CropAdapter extends RecyclerView.Adapter<CropAdapter.CropHolder> {

    public interface OnCropListener {
        void onCrop(CropModel model);
    }

    // Free has no fixed ratio; its 1:1 aspect is only a placeholder.
    private final List<CropModel> items = Arrays.asList(
            new CropModel("自由", false, 1, 1),
            new CropModel("1:1", true, 1, 1),
            new CropModel("3:4", true, 3, 4),
            new CropModel("4:3", true, 4, 3),
            new CropModel("9:16", true, 9, 16),
            new CropModel("16:9", true, 16, 9));

    private int checkedPosition = 0;
    private int normalColor = Color.WHITE;
    private int selectedColor = Color.RED;
    private OnCropListener listener;

    public void setNormalColor(int color) {
        normalColor = color;
        notifyDataSetChanged();
    }

    public void setSelectedColor(int color) {
        selectedColor = color;
        notifyDataSetChanged();
    }

    public void setOnCropListener(OnCropListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public CropHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TextView tv = new TextView(parent.getContext());
        float density = parent.getResources().getDisplayMetrics().density;
        int padH = (int) (14 * density);
        int padV = (int) (8 * density);
        tv.setPadding(padH, padV, padH, padV);
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tv.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new CropHolder(tv);
    }

    @Override
    public void onBindViewHolder(@NonNull CropHolder holder, int position) {
        CropModel model = items.get(position);
        holder.textView.setText(model.getLabel());
        holder.textView.setTextColor(position == checkedPosition ? selectedColor : normalColor);
        holder.textView.setOnClickListener(v -> {
            int pos = holder.getBindingAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) {
                return;
            }
            int old = checkedPosition;
            checkedPosition = pos;
            notifyItemChanged(old);
            notifyItemChanged(pos);
            if (listener != null) {
                listener.onCrop(items.get(pos));
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class CropHolder extends RecyclerView.ViewHolder {
        final TextView textView;

        CropHolder(TextView itemView) {
            super(itemView);
            textView = itemView;
        }
    }
}
