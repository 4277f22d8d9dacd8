/*
 * Wraps a Drawable as a StickerItem sized by its intrinsic width and height. Its bounds are set
 * once to that box, and each draw applies the item's matrix to a saved canvas.
 */
package com.mitero.armyman.sticker;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

/** A sticker showing a drawable at its intrinsic size, moved by the item's matrix. */
public class StickerDrawable extends StickerItem {
    private final Drawable drawable;

    public StickerDrawable(Drawable drawable) {
        this.drawable = drawable;
        drawable.setBounds(0, 0, getWidth(), getHeight());
    }

    @Override
    public int getWidth() {
        return drawable.getIntrinsicWidth();
    }

    @Override
    public int getHeight() {
        return drawable.getIntrinsicHeight();
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.save();
        // The canvas is restored after drawing, so this sticker's matrix does not carry over to
        // the next drawing.
        canvas.concat(matrix);
        drawable.draw(canvas);
        canvas.restore();
    }
}
