// Stand-in for the video-effect library's graffiti view: finger drawing into a bitmap the size
// of the view, with a brush colour/width and an eraser that clears pixels.
package com.marvhong.videoeffect.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class GraffitiView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final PorterDuffXfermode clearMode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
    private Bitmap paintBit;
    private Canvas bitCanvas;

    private int color = Color.BLACK;
    private boolean eraser;
    private float graffitiWidth = 10f;
    private float eraserWidth = 30f;

    // Stroke state: last touch point and the midpoint where the previous segment ended.
    private boolean drawing;
    private float lastX;
    private float lastY;
    private float midX;
    private float midY;

    public GraffitiView(Context context) {
        this(context, null);
    }

    public GraffitiView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setEraser(boolean eraser) {
        this.eraser = eraser;
    }

    public boolean isEraserMode() {
        return eraser;
    }

    public float getEraserWidth() {
        return eraserWidth;
    }

    public void setEraserWidth(float eraserWidth) {
        this.eraserWidth = eraserWidth;
    }

    public float getGraffitiWidth() {
        return graffitiWidth;
    }

    public void setGraffitiWidth(float graffitiWidth) {
        this.graffitiWidth = graffitiWidth;
    }

    /** The drawing (transparent where nothing is drawn), the size of the view. */
    public Bitmap getPaintBit() {
        ensureBitmap();
        return paintBit;
    }

    /** Wipes the drawing. */
    public void clear() {
        if (paintBit != null) {
            paintBit.eraseColor(Color.TRANSPARENT);
        }
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w <= 0 || h <= 0) {
            return;
        }
        // New bitmap at the new size, keeping what was drawn so far.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        if (paintBit != null) {
            canvas.drawBitmap(paintBit, 0, 0, null);
        }
        paintBit = bitmap;
        bitCanvas = canvas;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (paintBit != null) {
            canvas.drawBitmap(paintBit, 0, 0, bitmapPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                ensureBitmap();
                applyPaint();
                drawing = true;
                lastX = x;
                lastY = y;
                midX = x;
                midY = y;
                bitCanvas.drawPoint(x, y, paint);
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!drawing) {
                    return false;
                }
                for (int i = 0; i < event.getHistorySize(); i++) {
                    segmentTo(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                segmentTo(x, y);
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                if (drawing) {
                    // Finish the stroke exactly at the lift point.
                    Path path = new Path();
                    path.moveTo(midX, midY);
                    path.quadTo(lastX, lastY, x, y);
                    bitCanvas.drawPath(path, paint);
                    invalidate();
                }
                drawing = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                drawing = false;
                return true;
            default:
                return drawing;
        }
    }

    // Smooth segment: quadratic curve from the previous midpoint to the new one.
    private void segmentTo(float x, float y) {
        float newMidX = (lastX + x) / 2f;
        float newMidY = (lastY + y) / 2f;
        Path path = new Path();
        path.moveTo(midX, midY);
        path.quadTo(lastX, lastY, newMidX, newMidY);
        bitCanvas.drawPath(path, paint);
        lastX = x;
        lastY = y;
        midX = newMidX;
        midY = newMidY;
    }

    // Brush or eraser settings, taken at the start of each stroke.
    private void applyPaint() {
        if (eraser) {
            paint.setXfermode(clearMode);
            paint.setStrokeWidth(eraserWidth);
        } else {
            paint.setXfermode(null);
            paint.setColor(color);
            paint.setStrokeWidth(graffitiWidth);
        }
    }

    // Before the first layout the bitmap is at least 1x1 so callers always get one.
    private void ensureBitmap() {
        if (paintBit == null) {
            paintBit = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()),
                    Bitmap.Config.ARGB_8888);
            bitCanvas = new Canvas(paintBit);
        }
    }
}
