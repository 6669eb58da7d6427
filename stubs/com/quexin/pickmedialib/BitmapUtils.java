// Stand-in for the pick-media library's bitmap helpers: layer two bitmaps and save as PNG.
package com.quexin.pickmedialib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class BitmapUtils {

    private BitmapUtils() {
    }

    /**
     * New width x height ARGB_8888 bitmap: {@code under} scaled to fill it, then {@code over}
     * scaled to the same size and drawn offset by (left, top). A non-positive size falls back to
     * {@code under}'s size.
     */
    public static Bitmap overlay(Bitmap under, Bitmap over, int width, int height, float left,
            float top) {
        if (width <= 0 || height <= 0) {
            width = under.getWidth();
            height = under.getHeight();
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        canvas.drawBitmap(under, new Rect(0, 0, under.getWidth(), under.getHeight()),
                new RectF(0, 0, width, height), paint);
        canvas.drawBitmap(over, new Rect(0, 0, over.getWidth(), over.getHeight()),
                new RectF(left, top, left + width, top + height), paint);
        return result;
    }

    /** Writes the bitmap as a uniquely named PNG into dir (created if needed); null on failure. */
    public static String saveBitmap(Context ctx, Bitmap bitmap, String dir) {
        File folder = new File(dir);
        folder.mkdirs();
        File file = new File(folder, "img_" + FileUtils.newVideoName() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                return null;
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
