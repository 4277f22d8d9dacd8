/*
 * Keeps stickers in drawing order, with the last one on top. On ACTION_DOWN it checks the selected
 * sticker's corner icons first, then searches the stickers from the top down; a hit is moved to
 * the end of the list. At touch down it stores the selected sticker's matrix, centre, finger
 * distance and finger angle. Drag, rotate and resize then rebuild the matrix from that stored
 * state plus the total change since touch down, so small errors do not build up across moves. Icon
 * actions call back into resize, rotate or removeSelected. onDraw draws every sticker, then the
 * outline and icons of the selected one.
 */
package com.mitero.armyman.sticker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds stickers over the picture. A touch selects the top sticker under the finger and drags it;
 * the selected sticker is outlined and shows its icons at its corners, and a touch on an icon goes
 * to that icon's action. A touch on no sticker and no icon clears the selection and is left to the
 * views underneath.
 */
public class StickerView extends View {

    /**
     * Called when a touch selects a sticker; addSticker selects without calling it.
     */
    public interface StickerViewListener {
        void onStickerSelected(StickerItem stickerItem);
    }

    private final List<StickerItem> stickers = new ArrayList<>();
    private List<StickerIcon> icons = new ArrayList<>();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Taken at ACTION_DOWN; the rotate, resize and drag steps all start again from this matrix.
     */
    private final Matrix downMatrix = new Matrix();
    private final float iconRadius;
    private StickerViewListener listener;
    private StickerItem selected;
    private StickerIcon touchedIcon;
    /**
     * Stored at ACTION_DOWN; rotate and resize read downCenter, so they work only during a gesture
     * that began on a sticker or icon.
     */
    private float downX, downY, downDistance, downAngle;
    private float[] downCenter;

    public StickerView(Context context) {
        this(context, null);
    }

    public StickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 14 dp, used both to draw the icons and as their touch radius; at density 2 that is 28
        // px.
        iconRadius = 14 * context.getResources().getDisplayMetrics().density;
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStrokeWidth(2);
    }

    /** Adds the sticker centred in the view and selects it. */
    public void addSticker(StickerItem sticker) {
        // setTranslate replaces any earlier transform. For a view of 1000x800 and a sticker of
        // 200x100 the offset is (400, 350); in a view not yet laid out, the sizes are 0 and the
        // offset is negative.
        sticker.matrix.setTranslate((getWidth() - sticker.getWidth()) / 2f, (getHeight() - sticker.getHeight()) / 2f);
        stickers.add(sticker);
        selected = sticker;
        invalidate();
    }

    public void setIcons(List<StickerIcon> icons) {
        // The list is kept as given; icons are drawn only around the selected sticker.
        this.icons = icons;
        invalidate();
    }

    public void setStickerViewListener(StickerViewListener listener) {
        this.listener = listener;
    }

    public void refresh() {
        invalidate();
    }

    public void deselectAll() {
        selected = null;
        invalidate();
    }

    void removeSelected() {
        stickers.remove(selected);
        selected = null;
        invalidate();
    }

    /** Turns the selected sticker about its centre by the angle the finger has swept since it went down. */
    public void rotate(MotionEvent event) {
        if (selected == null)
            return;
        // The angle is the total swept since touch down: a finger that started at 0° and is now at
        // 90° turns the stored matrix by 90° about the stored centre.
        selected.matrix.set(downMatrix);
        selected.matrix.postRotate(angle(event.getX(), event.getY()) - downAngle, downCenter[0], downCenter[1]);
        invalidate();
    }

    /** Scales the selected sticker by the finger's distance from its centre against that at touch down. */
    void resize(MotionEvent event) {
        // downDistance is 0 when the touch went down exactly on the centre, and the check avoids
        // dividing by it.
        if (selected == null || downDistance == 0)
            return;
        // A finger that went down 100 px from the centre and is now 150 px away gives scale 1.5,
        // applied to the stored matrix.
        float scale = distance(event.getX(), event.getY()) / downDistance;
        selected.matrix.set(downMatrix);
        selected.matrix.postScale(scale, scale, downCenter[0], downCenter[1]);
        invalidate();
    }

    private float distance(float x, float y) {
        return (float) Math.hypot(x - downCenter[0], y - downCenter[1]);
    }

    private float angle(float x, float y) {
        // atan2 gives -180..180 degrees; with y growing downwards, a larger angle means a
        // clockwise turn on screen.
        return (float) Math.toDegrees(Math.atan2(y - downCenter[1], x - downCenter[0]));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The loop does not stop at the first match, so where icons overlap the last one
                // in the list wins.
                touchedIcon = null;
                if (selected != null) {
                    float[] c = selected.getCorners();
                    for (StickerIcon icon : icons) {
                        // An icon's position selects its x,y pair in the corner array: position p
                        // uses c[2p] and c[2p+1].
                        if (Math.hypot(x - c[icon.position * 2], y - c[icon.position * 2 + 1]) <= iconRadius)
                            touchedIcon = icon;
                    }
                }
                if (touchedIcon == null) {
                    StickerItem hit = null;
                    // The search runs from the end of the list, so the topmost sticker under the
                    // finger is found first.
                    for (int i = stickers.size() - 1; i >= 0 && hit == null; i--) {
                        if (stickers.get(i).contains(x, y))
                            hit = stickers.get(i);
                    }
                    if (hit == null) {
                        deselectAll();
                        // Returning false declines the gesture, so the views underneath receive
                        // it.
                        return false;
                    }
                    selected = hit;
                    // Moved to the end so it draws above every other sticker.
                    stickers.remove(hit);
                    stickers.add(hit);
                    if (listener != null)
                        listener.onStickerSelected(hit);
                }
                downX = x;
                downY = y;
                downMatrix.set(selected.matrix);
                downCenter = selected.getCenter(downMatrix);
                downDistance = distance(x, y);
                downAngle = angle(x, y);
                if (touchedIcon != null && touchedIcon.listener != null)
                    touchedIcon.listener.onActionDown(this, event);
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (touchedIcon != null) {
                    if (touchedIcon.listener != null)
                        touchedIcon.listener.onActionMove(this, event);
                } else if (selected != null) {
                    // Drag: the stored matrix shifted by the finger's total movement since touch
                    // down.
                    selected.matrix.set(downMatrix);
                    selected.matrix.postTranslate(x - downX, y - downY);
                    invalidate();
                }
                return true;
            // The selection stays after the finger lifts; only the icon link is cleared.
            case MotionEvent.ACTION_UP:
                if (touchedIcon != null && touchedIcon.listener != null)
                    touchedIcon.listener.onActionUp(this, event);
                touchedIcon = null;
                return true;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (StickerItem sticker : stickers)
            sticker.draw(canvas);
        if (selected == null)
            return;
        float[] c = selected.getCorners();
        // Outline segments run top-left, top-right, bottom-right, bottom-left and back, using the
        // x,y pairs of getCorners.
        canvas.drawLines(new float[]{c[0], c[1], c[2], c[3], c[2], c[3], c[6], c[7],
                c[6], c[7], c[4], c[5], c[4], c[5], c[0], c[1]}, borderPaint);
        for (StickerIcon icon : icons)
            icon.draw(canvas, c[icon.position * 2], c[icon.position * 2 + 1], iconRadius);
    }
}
