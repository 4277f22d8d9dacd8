/*
 * Draws a rounded gradient strip with a round marker and maps between strip positions and colours.
 * The marker position is kept as a fraction of the width, so it survives size changes. Touch sets
 * that fraction from the finger's x and derives the colour with colorAt, while setColor searches
 * colorAt's samples for the nearest colour. The drawn gradient and colorAt use the same evenly
 * spaced stops, so the colour under the marker matches the one reported.
 */
package com.mitero.armyman.pack;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A horizontal colour strip: black, the hues, then white. Touching it picks the colour under the
 * finger and reports it as the decimal string of its ARGB int; setColor marks a colour on the strip.
 */
public class CustomHorizontalSlideColorPicker extends View {

    public interface ColorChangeListener {
        void onColorChanged(String color);
    }

    /**
     * Nine stops make eight equal segments; red appears both before yellow and after magenta.
     */
    private static final int[] COLORS = {Color.BLACK, Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN,
            Color.BLUE, Color.MAGENTA, Color.RED, Color.WHITE};
    private final Paint stripPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ColorChangeListener listener;
    private int selectedColor = Color.BLACK;
    /**
     * Position of the marker as a fraction 0..1 of the width.
     */
    private float markerFraction;

    public CustomHorizontalSlideColorPicker(Context context) {
        super(context);
    }

    public CustomHorizontalSlideColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnColorChangedListener(ColorChangeListener listener) {
        this.listener = listener;
    }

    /** Marks the strip where it comes closest to the given colour. */
    public void setColor(int color) {
        selectedColor = color;
        int best = Integer.MAX_VALUE;
        // Tries 257 evenly spaced positions, both ends included. The strict < keeps the leftmost
        // of equal matches: Color.RED lies exactly at 1/8 and at 7/8, and the marker goes to 1/8.
        // Alpha is not compared, and selectedColor stays the given colour even when the strip has
        // no exact match.
        for (int i = 0; i <= 256; i++) {
            int c = colorAt(i / 256f);
            int dr = Color.red(c) - Color.red(color), dg = Color.green(c) - Color.green(color),
                    db = Color.blue(c) - Color.blue(color);
            int distance = dr * dr + dg * dg + db * db;
            if (distance < best) {
                best = distance;
                markerFraction = i / 256f;
            }
        }
        invalidate();
    }

    /** The strip colour at a fraction 0..1 of its width, blended between the two nearest stops. */
    static int colorAt(float fraction) {
        // Example: fraction 0.3 gives pos 2.4, so i = 2 (yellow) and t = 0.4 toward green: red 255
        // - 255 * 0.4 = 153, green 255, blue 0.
        float pos = Math.max(0f, Math.min(1f, fraction)) * (COLORS.length - 1);
        // Capped so fraction 1 uses the last segment with t = 1 and yields white instead of
        // reading past the array.
        int i = Math.min((int) pos, COLORS.length - 2);
        float t = pos - i;
        int a = COLORS[i], b = COLORS[i + 1];
        return Color.rgb(Math.round(Color.red(a) + (Color.red(b) - Color.red(a)) * t),
                Math.round(Color.green(a) + (Color.green(b) - Color.green(a)) * t),
                Math.round(Color.blue(a) + (Color.blue(b) - Color.blue(a)) * t));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Null positions spread the stops evenly, which is the spacing colorAt assumes.
        stripPaint.setShader(new LinearGradient(0, 0, w, 0, COLORS, null, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float h = getHeight(), radius = h / 2f;
        // The strip fills the middle half of the height, while the marker is a circle nearly as
        // tall as the view.
        canvas.drawRoundRect(0, h / 4f, getWidth(), h * 3f / 4f, h / 4f, h / 4f, stripPaint);
        // Clamped so the whole marker stays inside the view; near the ends it stops short of its
        // true spot, while markerFraction keeps the exact value.
        float x = Math.max(radius, Math.min(getWidth() - radius, markerFraction * getWidth()));
        markerPaint.setStyle(Paint.Style.FILL);
        markerPaint.setColor(selectedColor);
        canvas.drawCircle(x, radius, radius - 4, markerPaint);
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setStrokeWidth(4);
        markerPaint.setColor(Color.WHITE);
        canvas.drawCircle(x, radius, radius - 4, markerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
            markerFraction = Math.max(0f, Math.min(1f, event.getX() / getWidth()));
            selectedColor = colorAt(markerFraction);
            invalidate();
            if (listener != null) {
                // The colour is always opaque, so red, for example, arrives as "-65536".
                listener.onColorChanged(String.valueOf(selectedColor));
            }
        }
        // Returning true for every action keeps the picker receiving the moves that follow a
        // touch-down.
        return true;
    }
}
