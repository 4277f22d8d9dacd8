package com.mitero.armyman.sticker;

import android.view.MotionEvent;

/** Scales the selected sticker about its centre as the finger moves away from or towards it. */
public class ResizeIconAction implements StickerIconListener {
    @Override
    public void onActionDown(StickerView stickerView, MotionEvent event) {
    }

    @Override
    public void onActionMove(StickerView stickerView, MotionEvent event) {
        stickerView.resize(event);
    }

    @Override
    public void onActionUp(StickerView stickerView, MotionEvent event) {
    }
}
