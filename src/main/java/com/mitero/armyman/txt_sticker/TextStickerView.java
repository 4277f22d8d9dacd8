/*
 * A movable text label: a TextView inside a FrameLayout that claims every touch for itself, passes
 * each event to a GestureDetector for taps, and moves itself by translation while the finger
 * drags. No selection flag is kept: a sticker counts as selected while its background is the
 * dashed frame drawable, so the tap handler and finishEditing both work through setBackground and
 * getBackground. The listener is called on select, deselect and double tap.
 */
package com.mitero.armyman.txt_sticker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A text placed on the picture: a TextView in a frame that is 200 dp wide. A drag moves it, a tap
 * selects it and shows the frame (a tap on a selected text deselects it), a double tap asks for
 * the text to be edited. finishEditing hides the frame.
 */
public class TextStickerView extends FrameLayout {

    /**
     * Each callback passes the sticker itself, so one listener can serve many stickers.
     */
    public interface TextStickerListener {
        void onTextDeselected(TextStickerView textStickerView);

        void onTextSelected(TextStickerView textStickerView);

        void onTextDoubleTap(TextStickerView textStickerView);
    }

    public TextView textView;
    /**
     * Must not be null: every tap and double tap calls it without a check.
     */
    private final TextStickerListener listener;
    private final GestureDetector gestureDetector;
    /**
     * One drawable per sticker; whether it is the background is the sticker's only selection
     * state.
     */
    private final GradientDrawable frame = new GradientDrawable();
    /**
     * Kept so getColorText returns the plain colour int; it is 0 until setColorText is called.
     */
    private int colorText;
    /**
     * Raw finger position and view translation at ACTION_DOWN; each ACTION_MOVE adds the raw
     * finger movement to the start translation.
     */
    private float downX, downY, startX, startY;

    public TextStickerView(Context context, TextStickerListener textStickerListener) {
        super(context);
        listener = textStickerListener;
        // Converts dp to pixels; at density 2 the padding is 16 px and the width 400 px.
        float density = context.getResources().getDisplayMetrics().density;
        textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        textView.setGravity(Gravity.CENTER);
        int padding = (int) (8 * density);
        textView.setPadding(padding, padding, padding, padding);
        addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // A 2 dp white stroke drawn as 8 dp dashes with 4 dp gaps.
        frame.setStroke((int) (2 * density), Color.WHITE, 8 * density, 4 * density);
        setLayoutParams(new LayoutParams((int) (200 * density), LayoutParams.WRAP_CONTENT));
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // GestureDetector also reports the first tap of a double tap here, so a double tap
                // toggles selection once as well as asking for an edit; a drag beyond touch slop
                // reports no tap.
                if (getBackground() != null) {
                    // The frame is cleared before the listener runs, so the listener already sees
                    // the sticker deselected.
                    finishEditing();
                    listener.onTextDeselected(TextStickerView.this);
                } else {
                    listener.onTextSelected(TextStickerView.this);
                    setBackground(frame);
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                listener.onTextDoubleTap(TextStickerView.this);
                return true;
            }
        });
    }

    public void setstring(String text) {
        textView.setText(text);
    }

    public void setTypeface(Typeface typeface) {
        textView.setTypeface(typeface);
    }

    public void setColorText(int color) {
        colorText = color;
        textView.setTextColor(color);
    }

    public int getColorText() {
        return colorText;
    }

    /**
     * Clears the frame, and with it the selection, without calling the listener.
     */
    public void finishEditing() {
        setBackground(null);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Intercepting everything keeps touches from the TextView, so all of them reach
        // onTouchEvent here.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first; the drag code below runs whatever the detector
        // decided.
        gestureDetector.onTouchEvent(event);
        // Raw coordinates, since the view itself moves under the finger.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getRawX();
            downY = event.getRawY();
            startX = getTranslationX();
            startY = getTranslationY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // Example: down at raw (100, 200) with translation (10, 0), then a move to (130, 190),
            // gives translation (40, -10).
            setTranslationX(startX + event.getRawX() - downX);
            setTranslationY(startY + event.getRawY() - downY);
        }
        // Returning true for ACTION_DOWN is what makes the later MOVE and UP events arrive.
        return true;
    }
}
