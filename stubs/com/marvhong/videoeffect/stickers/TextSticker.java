// Stand-in for the video-effect library's text sticker: text (one or more lines) drawn with a
// typeface, colour and opacity; its box is measured from the text.
package com.marvhong.videoeffect.stickers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public class TextSticker extends Sticker {

    private static final float TEXT_SIZE_SP = 24f;
    private static final float PADDING_DP = 6f;

    private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final String text;
    private final float padding;
    private Typeface typeface = Typeface.DEFAULT;
    private int color = Color.WHITE;
    private int opacity = 255;
    private int width;
    private int height;

    public TextSticker(Context context, String text) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        this.text = text == null ? "" : text;
        this.padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, PADDING_DP, dm);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP, dm));
        paint.setTypeface(typeface);
        measure();
    }

    public String getText() {
        return text;
    }

    public Typeface getTypeface() {
        return typeface;
    }

    /** Sets the typeface (null means Typeface.DEFAULT); call refresh() to re-measure. */
    public void setTypeface(Typeface typeface) {
        this.typeface = typeface == null ? Typeface.DEFAULT : typeface;
        paint.setTypeface(this.typeface);
    }

    /** The typeface in use (same object as getTypeface()), for matching against a font list. */
    public Typeface getTypefaceId() {
        return typeface;
    }

    /** The colour as set (alpha from opacity is applied separately when drawing). */
    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    /** Alpha 0..255. */
    public int getOpacity() {
        return opacity;
    }

    public void setOpacity(int opacity) {
        this.opacity = Math.max(0, Math.min(255, opacity));
    }

    /** Re-measures the box after a change, keeping the sticker's centre where it was. */
    public void refresh() {
        float[] oldCentre = {width / 2f, height / 2f};
        getMatrix().mapPoints(oldCentre);
        measure();
        float[] newCentre = {width / 2f, height / 2f};
        getMatrix().mapPoints(newCentre);
        getMatrix().postTranslate(oldCentre[0] - newCentre[0], oldCentre[1] - newCentre[1]);
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public void draw(Canvas canvas) {
        paint.setColor(color);
        paint.setAlpha(Color.alpha(color) * opacity / 255);
        Paint.FontMetrics fm = paint.getFontMetrics();
        float lineHeight = fm.descent - fm.ascent;
        String[] lines = text.split("\n", -1);
        canvas.save();
        canvas.concat(getMatrix());
        for (int i = 0; i < lines.length; i++) {
            canvas.drawText(lines[i], padding, padding + i * lineHeight - fm.ascent, paint);
        }
        canvas.restore();
    }

    // Box = widest line and all line heights, plus padding on each side.
    private void measure() {
        Paint.FontMetrics fm = paint.getFontMetrics();
        float lineHeight = fm.descent - fm.ascent;
        String[] lines = text.split("\n", -1);
        float maxWidth = 0;
        for (String line : lines) {
            maxWidth = Math.max(maxWidth, paint.measureText(line));
        }
        width = Math.max(1, (int) Math.ceil(maxWidth + 2 * padding));
        height = Math.max(1, (int) Math.ceil(lines.length * lineHeight + 2 * padding));
    }
}
