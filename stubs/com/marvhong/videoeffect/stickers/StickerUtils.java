// Stand-in for the video-effect library's sticker helpers: build a text or drawable sticker,
// centre it in the StickerView and add it.
package com.marvhong.videoeffect.stickers;

import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

public final class StickerUtils {

    private StickerUtils() {
    }

    public static void addText(StickerView view, String text, int color, Typeface typeface,
            int opacity) {
        TextSticker sticker = new TextSticker(view.getContext(), text);
        sticker.setTypeface(typeface);
        sticker.setColor(color);
        sticker.setOpacity(opacity);
        sticker.refresh();
        centre(view, sticker);
        view.addSticker(sticker);
    }

    public static void addSticker(StickerView view, int drawableRes) {
        Drawable drawable = ContextCompat.getDrawable(view.getContext(), drawableRes);
        if (drawable == null) {
            return;
        }
        DrawableSticker sticker = new DrawableSticker(drawable);
        centre(view, sticker);
        view.addSticker(sticker);
    }

    // Places the sticker in the middle of the view, shrunk (never enlarged) to fit inside it.
    private static void centre(StickerView view, Sticker sticker) {
        int vw = view.getWidth();
        int vh = view.getHeight();
        float scale = 1f;
        if (vw > 0 && vh > 0) {
            scale = Math.min(1f, Math.min(vw / (float) sticker.getWidth(),
                    vh / (float) sticker.getHeight()));
        }
        Matrix m = sticker.getMatrix();
        m.reset();
        m.postScale(scale, scale);
        m.postTranslate((vw - sticker.getWidth() * scale) / 2f,
                (vh - sticker.getHeight() * scale) / 2f);
    }
}
