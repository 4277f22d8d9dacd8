package com.mitero.armyman.crop;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * The freehand crop shared between CropDrawView and CropPage: the traced paths and their bounds in
 * layout pixels, and the bitmaps cut from them.
 */
public class CropState {
    public static int left;
    public static int top;
    public static int right;
    public static int bottom;
    public static List<Pair<Path, Paint>> paths = new ArrayList<>();
    public static Bitmap cutBitmap;
    public static Bitmap croppedBitmap;
}
