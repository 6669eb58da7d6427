// Stand-in for the video-effect library's sticker base: something drawn on a canvas at a
// position given by its own Matrix, with a hit test for touches.
package com.marvhong.videoeffect.stickers;

import android.graphics.Canvas;
import android.graphics.Matrix;

public abstract class Sticker {

    // Maps the sticker's own box (0, 0, width, height) into view coordinates.
    private final Matrix matrix = new Matrix();

    public Matrix getMatrix() {
        return matrix;
    }

    /** Unscaled width of the sticker's own box, in px. */
    public abstract int getWidth();

    /** Unscaled height of the sticker's own box, in px. */
    public abstract int getHeight();

    /** Draws the sticker onto the canvas at its matrix position. */
    public abstract void draw(Canvas canvas);

    /** The four corners in view coordinates: top-left, top-right, bottom-right, bottom-left. */
    float[] getMappedPoints() {
        float w = getWidth();
        float h = getHeight();
        float[] pts = {0, 0, w, 0, w, h, 0, h};
        matrix.mapPoints(pts);
        return pts;
    }

    /** Whether the view point (x, y) lies on the sticker. */
    boolean contains(float x, float y) {
        Matrix inverse = new Matrix();
        if (!matrix.invert(inverse)) {
            return false;
        }
        float[] p = {x, y};
        inverse.mapPoints(p);
        return p[0] >= 0 && p[0] <= getWidth() && p[1] >= 0 && p[1] <= getHeight();
    }
}
