// Stand-in for the video-effect library's sticker canvas view: holds stickers, draws them,
// lets a touch select and drag one, and renders them all into a bitmap.
package com.marvhong.videoeffect.stickers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class StickerView extends View {

    public interface OnCheckStickerListener {
        void onCheck(Sticker sticker);
    }

    private final List<Sticker> stickers = new ArrayList<>();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path borderPath = new Path();
    private Sticker currentSticker;
    private OnCheckStickerListener listener;
    private boolean locked;

    // Drag state: the finger that grabbed the sticker and its last position.
    private int dragPointerId = -1;
    private float lastX;
    private float lastY;

    public StickerView(Context context) {
        this(context, null);
    }

    public StickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void setOnCheckStickerListener(OnCheckStickerListener listener) {
        this.listener = listener;
    }

    /** The selected sticker, or null. */
    public Sticker getCurrentSticker() {
        return currentSticker;
    }

    /** Adds a sticker on top; it becomes current and is reported to the listener. */
    public void addSticker(Sticker sticker) {
        stickers.add(sticker);
        currentSticker = sticker;
        if (listener != null) {
            listener.onCheck(sticker);
        }
        invalidate();
    }

    public boolean isEmpty() {
        return stickers.isEmpty();
    }

    /** Locked: touches are ignored and no selection border is drawn. */
    public void setLocked(boolean locked) {
        this.locked = locked;
        if (locked) {
            dragPointerId = -1;
        }
        invalidate();
    }

    /** All stickers drawn on a transparent ARGB_8888 bitmap of the view's size (no border). */
    public Bitmap createBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()),
                Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.TRANSPARENT);
        Canvas canvas = new Canvas(bitmap);
        for (Sticker sticker : stickers) {
            sticker.draw(canvas);
        }
        return bitmap;
    }

    public void clearAll() {
        stickers.clear();
        currentSticker = null;
        dragPointerId = -1;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Sticker sticker : stickers) {
            sticker.draw(canvas);
        }
        if (!locked && currentSticker != null) {
            float[] p = currentSticker.getMappedPoints();
            borderPath.reset();
            borderPath.moveTo(p[0], p[1]);
            borderPath.lineTo(p[2], p[3]);
            borderPath.lineTo(p[4], p[5]);
            borderPath.lineTo(p[6], p[7]);
            borderPath.close();
            canvas.drawPath(borderPath, borderPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (locked) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                Sticker hit = findStickerAt(event.getX(), event.getY());
                currentSticker = hit;
                invalidate();
                if (hit == null) {
                    // Nothing under the finger: deselect and let the touch pass on.
                    dragPointerId = -1;
                    return false;
                }
                // Selected sticker moves to the top of the stack.
                stickers.remove(hit);
                stickers.add(hit);
                dragPointerId = event.getPointerId(0);
                lastX = event.getX();
                lastY = event.getY();
                if (listener != null) {
                    listener.onCheck(hit);
                }
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                int index = event.findPointerIndex(dragPointerId);
                if (index < 0 || currentSticker == null) {
                    return dragPointerId != -1;
                }
                float x = event.getX(index);
                float y = event.getY(index);
                currentSticker.getMatrix().postTranslate(x - lastX, y - lastY);
                lastX = x;
                lastY = y;
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_POINTER_UP:
                // The dragging finger lifted while others stay down: stop dragging.
                if (event.getPointerId(event.getActionIndex()) == dragPointerId) {
                    dragPointerId = -1;
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragPointerId = -1;
                return true;
            default:
                return dragPointerId != -1;
        }
    }

    // Topmost sticker containing the point, or null.
    private Sticker findStickerAt(float x, float y) {
        for (int i = stickers.size() - 1; i >= 0; i--) {
            if (stickers.get(i).contains(x, y)) {
                return stickers.get(i);
            }
        }
        return null;
    }
}
