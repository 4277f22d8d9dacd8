package com.mitero.armyman.sticker;

import android.view.MotionEvent;

/** Removes the selected sticker when the finger lifts from the icon. */
public class DeleteIconAction implements StickerIconListener {
    @Override
    public void onActionDown(StickerView stickerView, MotionEvent event) {
    }

    @Override
    public void onActionMove(StickerView stickerView, MotionEvent event) {
    }

    @Override
    public void onActionUp(StickerView stickerView, MotionEvent event) {
        stickerView.removeSelected();
    }
}
