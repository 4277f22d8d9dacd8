package com.mitero.armyman.sticker;

import android.graphics.Canvas;
import android.graphics.Matrix;

/**
 * Something placed on a StickerView: a drawable and the matrix that maps its own
 * width x height box to view coordinates.
 */
public abstract class StickerItem {
    final Matrix matrix = new Matrix();

    public abstract int getWidth();

    public abstract int getHeight();

    public abstract void draw(Canvas canvas);

    /** The corners in view coordinates, as x,y pairs: top-left, top-right, bottom-left, bottom-right. */
    float[] getCorners() {
        float[] points = {0, 0, getWidth(), 0, 0, getHeight(), getWidth(), getHeight()};
        matrix.mapPoints(points);
        return points;
    }

    float[] getCenter(Matrix m) {
        float[] point = {getWidth() / 2f, getHeight() / 2f};
        m.mapPoints(point);
        return point;
    }

    /** True when the view point x,y falls inside the sticker's box. */
    boolean contains(float x, float y) {
        Matrix inverse = new Matrix();
        if (!matrix.invert(inverse))
            return false;
        float[] point = {x, y};
        inverse.mapPoints(point);
        return point[0] >= 0 && point[0] <= getWidth() && point[1] >= 0 && point[1] <= getHeight();
    }
}
