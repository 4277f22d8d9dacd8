package com.mitero.armyman.pack;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a photo in its container. By default a drag moves and a pinch zooms it through matrix.
 * In erase mode a one-finger drag clears pixels along its path; in repair mode it paints the
 * original pixels back. The work happens eraserOffset px above the finger. Strokes are kept in
 * bitmap pixels, so undo replays them on the original and redo draws the next one again.
 */
public class PhotoEditView extends View {

    private static final int MOVE = 0, ERASE = 1, REPAIR = 2;

    /** The edited photo (a mutable copy of the one given). */
    public Bitmap bitmap;
    /** The brush: its stroke width is the brush size in screen px. */
    public Paint paint;
    /** Radius of the brush ring drawn on screen. */
    public float eraserRadius = 20;
    /** How far above the finger the brush works, in screen px. */
    public int eraserOffset;
    /** Bitmap pixels to screen. */
    public Matrix matrix = new Matrix();
    /** Screen to bitmap pixels. */
    public Matrix invertedMatrix = new Matrix();

    private final FrameLayout container;
    private final List<Paint> strokePaints = new ArrayList<>();
    private final List<Path> strokes = new ArrayList<>();
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap original;
    private Canvas canvas;
    private Path path;
    private int mode = MOVE;
    private int strokeCount;
    private boolean matrixChanged, fitPending;
    private float lastX, lastY, lastDist, touchX, touchY;

    public PhotoEditView(Context context, Bitmap bitmap, FrameLayout container) {
        super(context);
        this.container = container;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(40);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(3);
        ringPaint.setColor(Color.RED);
        setBitmap(bitmap);
    }

    /** Fills the container (adding itself when not yet added) and fits the photo into it. */
    public void setup() {
        if (getParent() == null)
            container.addView(this);
        fit();
    }

    /** Swaps in a new photo; the strokes are dropped. A photo of another size is fitted again. */
    public void setBitmap(Bitmap newBitmap) {
        boolean sameSize = bitmap != null && bitmap.getWidth() == newBitmap.getWidth() && bitmap.getHeight() == newBitmap.getHeight();
        original = newBitmap;
        bitmap = newBitmap.copy(Bitmap.Config.ARGB_8888, true);
        canvas = new Canvas(bitmap);
        strokes.clear();
        strokePaints.clear();
        strokeCount = 0;
        path = null;
        if (!sameSize)
            fit();
        invalidate();
    }

    public void setEraseMode() {
        mode = ERASE;
        invalidate();
    }

    public void setRepairMode() {
        mode = REPAIR;
        invalidate();
    }

    /** True when the matrix has moved since invertedMatrix was last computed. */
    public boolean isInverted() {
        return matrixChanged;
    }

    public void undo() {
        if (strokeCount == 0)
            return;
        strokeCount--;
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        canvas.drawBitmap(original, 0, 0, null);
        for (int i = 0; i < strokeCount; i++)
            canvas.drawPath(strokes.get(i), strokePaints.get(i));
        invalidate();
    }

    public void redo() {
        if (strokeCount == strokes.size())
            return;
        canvas.drawPath(strokes.get(strokeCount), strokePaints.get(strokeCount));
        strokeCount++;
        invalidate();
    }

    private void fit() {
        int w = getWidth(), h = getHeight();
        fitPending = w == 0 || h == 0;
        if (fitPending)
            return;
        float s = Math.min(w * 1f / bitmap.getWidth(), h * 1f / bitmap.getHeight());
        matrix.setScale(s, s);
        matrix.postTranslate((w - bitmap.getWidth() * s) / 2, (h - bitmap.getHeight() * s) / 2);
        matrix.invert(invertedMatrix);
        matrixChanged = false;
        touchX = w / 2f;
        touchY = h / 2f;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (fitPending)
            fit();
    }

    @Override
    protected void onDraw(Canvas c) {
        c.drawBitmap(bitmap, matrix, null);
        if (mode != MOVE) {
            c.drawCircle(touchX, touchY - eraserOffset, eraserRadius, ringPaint);
            c.drawCircle(touchX, touchY, 6, ringPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        int action = e.getActionMasked();
        if (mode != MOVE && e.getPointerCount() == 1 && (action == MotionEvent.ACTION_DOWN || path != null)) {
            stroke(e, action);
            return true;
        }
        path = null;
        float x = e.getX(), y = e.getY(), dist = 0;
        if (action == MotionEvent.ACTION_POINTER_UP && e.getPointerCount() == 2) {
            int i = 1 - e.getActionIndex();
            x = e.getX(i);
            y = e.getY(i);
        } else if (e.getPointerCount() > 1) {
            x = (e.getX(0) + e.getX(1)) / 2;
            y = (e.getY(0) + e.getY(1)) / 2;
            dist = (float) Math.hypot(e.getX(0) - e.getX(1), e.getY(0) - e.getY(1));
        }
        if (action == MotionEvent.ACTION_MOVE) {
            matrix.postTranslate(x - lastX, y - lastY);
            if (dist > 0 && lastDist > 0)
                matrix.postScale(dist / lastDist, dist / lastDist, x, y);
            matrixChanged = true;
            invalidate();
        }
        lastX = x;
        lastY = y;
        lastDist = dist;
        return true;
    }

    private void stroke(MotionEvent e, int action) {
        touchX = e.getX();
        touchY = e.getY();
        if (matrixChanged) {
            matrix.invert(invertedMatrix);
            matrixChanged = false;
        }
        float[] point = {touchX, touchY - eraserOffset};
        invertedMatrix.mapPoints(point);
        if (action == MotionEvent.ACTION_DOWN) {
            while (strokes.size() > strokeCount) {
                strokes.remove(strokeCount);
                strokePaints.remove(strokeCount);
            }
            Paint strokePaint = new Paint(paint);
            strokePaint.setStrokeWidth(invertedMatrix.mapRadius(paint.getStrokeWidth() / 2) * 2);
            strokePaint.setXfermode(new PorterDuffXfermode(mode == ERASE ? PorterDuff.Mode.CLEAR : PorterDuff.Mode.SRC));
            if (mode == REPAIR)
                strokePaint.setShader(new BitmapShader(original, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            path = new Path();
            path.moveTo(point[0], point[1]);
            strokes.add(path);
            strokePaints.add(strokePaint);
            strokeCount++;
        }
        path.lineTo(point[0], point[1]);
        canvas.drawPath(path, strokePaints.get(strokeCount - 1));
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
            path = null;
        invalidate();
    }
}
