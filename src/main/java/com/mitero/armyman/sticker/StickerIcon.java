package com.mitero.armyman.sticker;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

/**
 * A handle drawn at one corner of the selected sticker. Positions: 0 top-left, 1 top-right,
 * 2 bottom-left, 3 bottom-right (the order of StickerItem.getCorners).
 */
public class StickerIcon {
    final Drawable drawable;
    final int position;
    StickerIconListener listener;

    public StickerIcon(Drawable drawable, int position) {
        this.drawable = drawable;
        this.position = position;
    }

    public void setOnIconAction(StickerIconListener listener) {
        this.listener = listener;
    }

    void draw(Canvas canvas, float x, float y, float radius) {
        drawable.setBounds((int) (x - radius), (int) (y - radius), (int) (x + radius), (int) (y + radius));
        drawable.draw(canvas);
    }
}
