/*
 * Keeps one checked index for a quick adapter. Subclasses read checkPosition while binding, and
 * updateCheckPosition rebinds only the two rows whose check changed.
 */
package tai.mengzhu.circle.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.List;

/**
 * A list with one checked item; subclasses draw the check from checkPosition.
 */
public abstract class BaseCheckPositionAdapter<T, VH extends BaseViewHolder> extends BaseQuickAdapter<T, VH> {
    /**
     * Starts at 0, so the first item counts as checked until another one is chosen; the index is
     * not shifted when items are inserted or removed.
     */
    protected int checkPosition;

    public BaseCheckPositionAdapter(int layoutResId, List<T> data) {
        super(layoutResId, data);
    }

    /**
     * Checks the item at position and rebinds the old and the new one. False when it was
     * already checked.
     */
    public boolean updateCheckPosition(int position) {
        if (position == checkPosition) {
            return false;
        }
        int old = checkPosition;
        checkPosition = position;
        notifyItemChanged(old);
        notifyItemChanged(position);
        return true;
    }

    public int getCheckedPosition() {
        return checkPosition;
    }

    public T getBaseCheckData() {
        return getItem(checkPosition);
    }
}
