package com.mitero.armyman.pack;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

/** Drawables shared by the pages. */
public class ThemeUtils {

    /** The editor's top bar: army green. */
    public static Drawable createBackground() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(0xFF4B5320);
        return drawable;
    }
}
