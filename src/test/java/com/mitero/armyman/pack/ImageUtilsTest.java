/*
 * Checks two sizing rules of ImageUtils on plain bitmaps: fitToScreen scales to fit inside a box
 * while keeping the aspect ratio, and cropToFrame cuts a centred window.
 */
package com.mitero.armyman.pack;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The bitmap rules CropPage and EditorPage rest on. */
@RunWith(RobolectricTestRunner.class)
public class ImageUtilsTest {

    @Test
    public void fitToScreenKeepsAspectInsideTheBoxAndRefitKeepsSize() {
        // The scale is min(300/400, 500/200) = 0.75, which gives 300 x 150.
        Bitmap wide = ImageUtils.fitToScreen(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888), 300, 500);
        assertEquals(300, wide.getWidth());
        assertEquals(150, wide.getHeight());
        // The scale is min(300/100, 500/300) ≈ 1.667, so the width 166.7 rounds to 167 and the
        // height is 500.
        Bitmap tall = ImageUtils.fitToScreen(Bitmap.createBitmap(100, 300, Bitmap.Config.ARGB_8888), 300, 500);
        assertEquals(167, tall.getWidth());
        assertEquals(500, tall.getHeight());
        // CropPage fits an already fitted bitmap again; its size must not drift.
        Bitmap again = ImageUtils.fitToScreen(tall, 300, 500);
        assertEquals(167, again.getWidth());
        assertEquals(500, again.getHeight());
    }

    @Test
    public void cropToFrameCutsTheCentreAndKeepsAShortSideWhole() {
        Bitmap src = Bitmap.createBitmap(100, 40, Bitmap.Config.ARGB_8888);
        src.setPixel(50, 20, Color.RED);
        // The short side (40) stays whole and the width is cut to 20 columns centred on 100,
        // starting at column 40, so source pixel (50, 20) lands at (10, 20).
        Bitmap out = ImageUtils.cropToFrame(src, 60, 20);
        assertEquals(20, out.getWidth());
        assertEquals(40, out.getHeight());
        assertEquals(Color.RED, out.getPixel(10, 20));
    }
}
