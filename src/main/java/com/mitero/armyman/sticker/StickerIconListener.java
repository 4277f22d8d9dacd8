package com.mitero.armyman.sticker;

import android.view.MotionEvent;

/** What a StickerIcon does while the finger that went down on it is down, moves and lifts. */
public interface StickerIconListener {
    void onActionDown(StickerView stickerView, MotionEvent event);

    void onActionMove(StickerView stickerView, MotionEvent event);

    void onActionUp(StickerView stickerView, MotionEvent event);
}
