/*
 * Drives EraserPage under Robolectric by feeding synthetic touch events to its edit view and
 * reading pixels back from that view's working bitmap. Each test first calls open, which puts an
 * opaque red 100x100 bitmap into the static EraserPage.eraserBitmap before the activity is built,
 * because the page takes its photo from that field. Drags are given in bitmap coordinates and
 * mapped to screen coordinates through the view's matrix, so they land on the intended bitmap row
 * however the photo is scaled. The tests cover erasing, repairing, stroke undo and redo, the
 * finger offset slider, pinch zoom and both exits.
 */
package com.mitero.armyman.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.mitero.armyman.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes Bitmap drawing and getPixel operate on real pixel data, which every
 * pixel assertion here depends on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EraserPageTest {

    /**
     * Rebuilt by each call to open.
     */
    private EraserPage page;

    /** Opens the page on an opaque red 100x100 photo. */
    private void open() {
        Bitmap photo = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        // Must be set before the activity is built, because the page reads its input photo from
        // this static field.
        EraserPage.eraserBitmap = photo;
        page = Robolectric.buildActivity(EraserPage.class).setup().get();
    }

    /** A touch event with one pointer per x, y pair. */
    private void touch(int action, float... xy) {
        // One pointer per x, y pair; a trailing odd value is ignored.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            // Pointer ids equal their index, so the pointer index packed into ACTION_POINTER_DOWN
            // and ACTION_POINTER_UP refers to the second finger.
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Down time and event time are 0, precision is 1, and meta state, buttons, device, edge
        // flags, source and flags are all 0.
        MotionEvent e = MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        page.editView.dispatchTouchEvent(e);
        // The pooled event is released once the view has handled it.
        e.recycle();
    }

    /** A finger drag across the shown photo along bitmap row y, from x 10 to 90. */
    private void drag(float y) {
        // Down at x 10, move to 50, up at 90, all on bitmap row y.
        float[] p = {10, y, 50, y, 90, y};
        // Converts the bitmap points to view coordinates in place, which is where the view expects
        // touches.
        page.editView.matrix.mapPoints(p);
        touch(MotionEvent.ACTION_DOWN, p[0], p[1]);
        touch(MotionEvent.ACTION_MOVE, p[2], p[3]);
        touch(MotionEvent.ACTION_UP, p[4], p[5]);
    }

    private void click(int id) {
        page.findViewById(id).performClick();
    }

    /**
     * 0 means erased and 255 means untouched in the opaque red photo.
     */
    private int alpha(int x, int y) {
        return Color.alpha(page.editView.bitmap.getPixel(x, y));
    }

    @Test
    public void eraseDragThenApplyReturnsPhotoClearedAlongStroke() {
        open();
        // A zero width would mean no layout had happened, so the mapped drag points would not land
        // on the photo.
        assertTrue(page.editView.getWidth() > 0);
        drag(50);
        click(R.id.erApply);
        // Apply ends the page with RESULT_OK and writes the edited photo back to the static field.
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertTrue(page.isFinishing());
        Bitmap out = EraserPage.eraserBitmap;
        // Samples x 10, 30, 50, 70 and 90; x 30 and 70 were never touch points, so the stroke must
        // cover the path between events.
        for (int x = 10; x <= 90; x += 20)
            assertEquals(0, Color.alpha(out.getPixel(x, 50)));
        // Rows 30 and 70 lie 20 pixels off the stroke and x 97 lies 7 past its end at 90, which
        // bounds the brush size.
        assertEquals(Color.RED, out.getPixel(50, 30));
        assertEquals(Color.RED, out.getPixel(50, 70));
        assertEquals(Color.RED, out.getPixel(97, 50));
    }

    @Test
    public void repairPaintsTheOriginalPixelsBack() {
        open();
        drag(50);
        // Confirms the erase before repair runs over the same row.
        assertEquals(0, alpha(50, 50));
        click(R.id.erRepair);
        drag(50);
        assertEquals(Color.RED, page.editView.bitmap.getPixel(50, 50));
        // Repair restores the original red, including x 30, which lies between touch points.
        assertEquals(Color.RED, page.editView.bitmap.getPixel(30, 50));
    }

    @Test
    public void undoAndRedoStepThroughStrokes() {
        open();
        drag(30);
        drag(70);
        // Undoing once removes only the latest stroke, on row 70.
        click(R.id.erUndo);
        assertEquals(0, alpha(50, 30));
        assertEquals(255, alpha(50, 70));
        // The second undo removes the row 30 stroke; the third has nothing left to undo.
        click(R.id.erUndo);
        click(R.id.erUndo);
        assertEquals(255, alpha(50, 30));
        // Redo reapplies the strokes in their original order, so row 30 returns before row 70.
        click(R.id.erRedo);
        assertEquals(0, alpha(50, 30));
        assertEquals(255, alpha(50, 70));
        click(R.id.erRedo);
        assertEquals(0, alpha(50, 70));
        // A new stroke after an undo drops the undone ones.
        click(R.id.erUndo);
        // A new stroke made after the undo discards the undone row 70 stroke from the redo
        // history.
        drag(10);
        // Nothing is left to redo, so row 70 stays intact.
        click(R.id.erRedo);
        assertEquals(255, alpha(50, 70));
        assertEquals(0, alpha(50, 10));
    }

    @Test
    public void offsetMovesTheStrokeAboveTheFinger() {
        open();
        ((SeekBar) page.findViewById(R.id.erOffset)).setProgress(30);
        assertEquals(60, page.editView.eraserOffset);
        drag(60);
        // Finds where the stroke should land by mapping bitmap point (50, 60) to the screen,
        // moving it up 60 screen pixels, then mapping it back to the bitmap.
        float[] p = {50, 60};
        page.editView.matrix.mapPoints(p);
        p[1] -= 60;
        page.editView.invertedMatrix.mapPoints(p);
        // The offset is in screen pixels, so its size in bitmap rows depends on the zoom; the test
        // only requires that the stroke lands above the finger.
        assertTrue(p[1] < 50);
        assertEquals(0, alpha(50, Math.round(p[1])));
        // The row directly under the finger stays untouched.
        assertEquals(255, alpha(50, 60));
    }

    @Test
    public void twoFingersZoomTheStrokesFollow() {
        open();
        // mapRadius(1) reads the matrix's current scale factor.
        float scale = page.editView.matrix.mapRadius(1);
        float[] c = {50, 50};
        page.editView.matrix.mapPoints(c);
        touch(MotionEvent.ACTION_DOWN, c[0], c[1]);
        // The pointer index, here 1, is packed into the action above bit 8; the second finger
        // starts 20 pixels right of the first.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << 8), c[0], c[1], c[0] + 20, c[1]);
        // The finger spread grows from 20 to 40 pixels, a factor of 2, which the zoom must follow.
        touch(MotionEvent.ACTION_MOVE, c[0], c[1], c[0] + 40, c[1]);
        touch(MotionEvent.ACTION_POINTER_UP | (1 << 8), c[0], c[1], c[0] + 40, c[1]);
        touch(MotionEvent.ACTION_UP, c[0], c[1]);
        assertEquals(2 * scale, page.editView.matrix.mapRadius(1), 0.01f);
        assertTrue(page.editView.isInverted());
        // Drag maps through the zoomed matrix, so erasing row 30 but not row 40 shows strokes
        // still land on the bitmap rows under the finger.
        drag(30);
        assertEquals(0, alpha(50, 30));
        assertEquals(255, alpha(50, 40));
    }

    @Test
    public void fromCropPageHandsBackIntoCropPageAndBackCancels() {
        // Must be set before open so the page hands its result to CropPage.
        EraserPage.fromCropPage = true;
        // Cleared so the assertSame below proves that apply filled it.
        CropPage.photoBitmap = null;
        open();
        drag(50);
        click(R.id.erApply);
        assertSame(EraserPage.eraserBitmap, CropPage.photoBitmap);
        assertEquals(0, Color.alpha(CropPage.photoBitmap.getPixel(50, 50)));
        // Apply clears the flag, so the next open returns normally.
        assertFalse(EraserPage.fromCropPage);

        open();
        // The bitmap handed to the page, kept to check that back leaves it untouched.
        Bitmap given = EraserPage.eraserBitmap;
        drag(50);
        click(R.id.erBack);
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(page).getResultCode());
        // Back cancels and leaves both the static field and the given photo's pixels as they were,
        // so erasing happens on a separate working bitmap.
        assertSame(given, EraserPage.eraserBitmap);
        assertEquals(Color.RED, given.getPixel(50, 50));
    }
}
