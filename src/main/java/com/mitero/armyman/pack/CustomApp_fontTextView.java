/*
 * A plain TextView subclass: its three constructors pass straight to TextView and add no
 * behaviour, and layout inflation calls the two-argument one.
 */
package com.mitero.armyman.pack;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** The app's title text view; used from layouts. */
public class CustomApp_fontTextView extends TextView {

    public CustomApp_fontTextView(Context context) {
        super(context);
    }

    public CustomApp_fontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomApp_fontTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
