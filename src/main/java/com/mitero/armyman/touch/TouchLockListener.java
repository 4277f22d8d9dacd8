/*
 * Passes each event to the wrapped listener first and ignores what it returns, then moves, scales
 * or turns the view itself and consumes the touch. With one finger, the translation is the
 * finger's parent position minus an offset taken at the start. With two fingers, scale and
 * rotation are set from the values stored when the second finger came down. When one of two
 * fingers lifts, the drag restarts from the finger that stays, so the view does not jump.
 */
package com.mitero.armyman.touch;

import android.view.MotionEvent;
import android.view.View;

/**
 * Lets the touched view be moved with one finger and scaled and turned with two, after handing
 * each touch to the wrapped listener. Finger positions are taken in the parent's coordinates, so
 * they do not shift as the view moves.
 */
public class TouchLockListener implements View.OnTouchListener {
    private final View.OnTouchListener inner;
    private float startX, startY, startDistance, startAngle, startScale, startRotation;
    private boolean twoFingers;

    public TouchLockListener(View.OnTouchListener inner) {
        this.inner = inner;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        inner.onTouch(view, event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startDrag(view, event, 0);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only the second finger starts a pinch; a third one does not reset the stored
                // values.
                if (event.getPointerCount() == 2) {
                    float[] a = inParent(view, event, 0), b = inParent(view, event, 1);
                    startDistance = distance(a, b);
                    startAngle = angle(a, b);
                    startScale = view.getScaleX();
                    startRotation = view.getRotation();
                    twoFingers = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (twoFingers && event.getPointerCount() >= 2) {
                    float[] a = inParent(view, event, 0), b = inParent(view, event, 1);
                    // Two fingers that went down on the same point give distance 0, so scaling is
                    // skipped.
                    if (startDistance > 0) {
                        // Fingers 100 px apart at scale 1 that spread to 200 px give scale 2.
                        float scale = startScale * distance(a, b) / startDistance;
                        view.setScaleX(scale);
                        view.setScaleY(scale);
                    }
                    view.setRotation(startRotation + angle(a, b) - startAngle);
                } else if (!twoFingers) {
                    float[] a = inParent(view, event, 0);
                    view.setTranslationX(a[0] - startX);
                    view.setTranslationY(a[1] - startY);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (event.getPointerCount() == 2) {
                    // The drag goes on with the finger that stays down.
                    twoFingers = false;
                    startDrag(view, event, event.getActionIndex() == 0 ? 1 : 0);
                }
                break;
        }
        return true;
    }

    private void startDrag(View view, MotionEvent event, int index) {
        float[] a = inParent(view, event, index);
        // The offset keeps the view where it is: a finger at x 300 with translation 50 gives
        // startX 250, and a later finger x of 320 sets translation 70.
        startX = a[0] - view.getTranslationX();
        startY = a[1] - view.getTranslationY();
    }

    private static float[] inParent(View view, MotionEvent event, int index) {
        float[] point = {event.getX(index), event.getY(index)};
        // getMatrix carries the view's translation, scale and rotation but not its layout
        // position; adding left and top completes the mapping into the parent.
        view.getMatrix().mapPoints(point);
        point[0] += view.getLeft();
        point[1] += view.getTop();
        return point;
    }

    private static float distance(float[] a, float[] b) {
        return (float) Math.hypot(a[0] - b[0], a[1] - b[1]);
    }

    private static float angle(float[] a, float[] b) {
        // The angle of the line from finger 0 to finger 1, in degrees.
        return (float) Math.toDegrees(Math.atan2(b[1] - a[1], b[0] - a[0]));
    }
}
