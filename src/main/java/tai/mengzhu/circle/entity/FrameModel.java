/*
 * Wraps one drawable id in iconBig. loadFrame and loadSticker each build a fresh list of fixed
 * drawables through of, so a caller may change the list it gets back.
 */
package tai.mengzhu.circle.entity;

import com.sgs.hsaz.kwr.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A frame or sticker picture.
 */
public class FrameModel {
    public final int iconBig;

    public FrameModel(int iconBig) {
        this.iconBig = iconBig;
    }

    public static List<FrameModel> loadFrame() {
        return of(R.drawable.frame_1, R.drawable.frame_2, R.drawable.frame_3);
    }

    public static List<FrameModel> loadSticker() {
        return of(R.drawable.sticker_1, R.drawable.sticker_2, R.drawable.sticker_3, R.drawable.sticker_4);
    }

    /**
     * Keeps the order of the arguments, so each list index matches the position of its id in the
     * call.
     */
    private static List<FrameModel> of(int... icons) {
        List<FrameModel> list = new ArrayList<>();
        for (int icon : icons) {
            list.add(new FrameModel(icon));
        }
        return list;
    }
}
