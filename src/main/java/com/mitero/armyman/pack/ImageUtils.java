/*
 * Keeps one static SharedPreferences handle and one data folder, both set by the constructor,
 * behind static getters and setters for the app's flags and counters. The other methods use no
 * stored state: they request permissions, show the settings dialog, copy, rotate, scale, crop,
 * decode and capture bitmaps, and read the screen density, status bar height and network state.
 */
package com.mitero.armyman.pack;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import java.io.File;

/**
 * App-wide helpers: the data folder, the preference-backed flags and counts, permissions and
 * bitmap work. The constructor must run once (StartPage does it) before the static members are used.
 */
public class ImageUtils {
    public static File dataDir;
    public static int defaultFrameIndex;
    /**
     * Null until the constructor runs; any preference method called earlier throws
     * NullPointerException.
     */
    private static SharedPreferences prefs;

    public ImageUtils(Context context) {
        // Using the application context keeps this static field from holding on to the activity
        // that built it.
        prefs = context.getApplicationContext().getSharedPreferences("armyman", Context.MODE_PRIVATE);
        dataDir = new File(context.getFilesDir(), "data");
    }

    private static void put(String key, int value) {
        // apply() writes to disk later but updates the in-memory value at once, so a read right
        // after sees the new value.
        prefs.edit().putInt(key, value).apply();
    }

    private static void put(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public static boolean isDataExtracted() { return prefs.getBoolean("data_extracted", false); }
    public static void markDataExtracted() { put("data_extracted", true); }
    public static void setReminderEnabled(boolean enabled) { put("reminder", enabled); }
    public static int getNeverCount() { return prefs.getInt("never_count", 0); }
    public static void setNeverCount(int count) { put("never_count", count); }
    public static boolean isRatingDone() { return prefs.getBoolean("rating_done", false); }
    public static void setRatingDone(boolean done) { put("rating_done", done); }
    public static int getUsageCount() { return prefs.getInt("usage_count", 0); }
    /**
     * Read, then write one higher: a count of 3 becomes 4.
     */
    public static void raiseUsageCount() { put("usage_count", getUsageCount() + 1); }
    public static boolean isRatePrompted() { return prefs.getBoolean("rate_prompted", false); }
    public static void setRatePrompted(boolean prompted) { put("rate_prompted", prompted); }
    public static int getAutoCropCount() { return prefs.getInt("autocrop_count", 0); }
    public static void setAutoCropCount(int count) { put("autocrop_count", count); }
    public static int getFreehandCount() { return prefs.getInt("freehand_count", 0); }
    public static void setFreehandCount(int count) { put("freehand_count", count); }

    public static void requestPermission(Activity activity, String permission, int requestCode) {
        // The answer arrives in the activity's onRequestPermissionsResult with this requestCode.
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
    }

    /** Shown after "don't ask again": the only way left is the app's page in the system settings. */
    public static void handlePermanentDenial(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("Permission needed")
                .setMessage("This permission is needed to go on. Please allow it in the app settings.")
                .setPositiveButton("Settings", (dialog, which) -> {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + activity.getPackageName()));
                    activity.startActivity(intent);
                })
                .show();
    }

    public static Bitmap copyBitmap(Bitmap bitmap) {
        return bitmap.copy(Bitmap.Config.ARGB_8888, true);
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, float degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // The result is sized to the rotated bounds: 90 degrees turns 400x300 into 300x400.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Scales up or down, keeping the aspect ratio, until the bitmap touches the box on one side.
     * The limiting side gets exactly the box size, so fitting a fitted bitmap keeps its size.
     */
    public static Bitmap fitToScreen(Bitmap bitmap, int width, int height) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        // Compares aspect ratios by cross-multiplying in long, so nothing overflows or divides:
        // 4000x3000 into 1080x1920 gives 7,680,000 >= 3,240,000, so the width becomes 1080 and the
        // height round(3000 * 1080 / 4000) = 810.
        if ((long) w * height >= (long) h * width) {
            // Math.max(1, ...) keeps a very thin bitmap from scaling to a zero side, which
            // createScaledBitmap rejects.
            return Bitmap.createScaledBitmap(bitmap, width, Math.max(1, Math.round((float) h * width / w)), true);
        }
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round((float) w * height / h)), height, true);
    }

    public static Bitmap scaleToHeight(Bitmap bitmap, int height) {
        // Keeps the aspect ratio: 800x600 scaled to height 300 becomes 400x300.
        int width = Math.max(1, Math.round((float) bitmap.getWidth() * height / bitmap.getHeight()));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /** Cuts the centre height x width part; a side shorter than asked is kept whole. */
    public static Bitmap cropToFrame(Bitmap bitmap, int height, int width) {
        // Note that the height comes before the width. Example: a 1000x800 bitmap with width 600
        // and height 500 is cut from x = (1000 - 600) / 2 = 200, y = (800 - 500) / 2 = 150.
        int w = Math.min(width, bitmap.getWidth()), h = Math.min(height, bitmap.getHeight());
        return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - w) / 2, (bitmap.getHeight() - h) / 2, w, h);
    }

    /** Decodes with the largest power-of-two sample size that keeps both sides at least reqW x reqH. */
    public static Bitmap decodeSampledBitmap(File file, int reqW, int reqH) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This pass reads only outWidth and outHeight and returns no bitmap.
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        int sample = 1;
        // Example: 4000x3000 with 1000x1000 required; sample 2 still leaves 2000x1500, but sample
        // 4 would give 1000x750, so it stops at 2. A file that cannot be read leaves the sizes at
        // -1, so the sample stays 1 and the decode below returns null.
        while (options.outWidth / (sample * 2) >= reqW && options.outHeight / (sample * 2) >= reqH) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    public static Bitmap captureView(View view) {
        // The view must already be laid out, because a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static float getDensityScale(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    public static int getStatusBarHeight(Context context) {
        // Looks up the platform's own dimension by name; it is 0 when that dimension is not found.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // Only the active network counts; null means there is none.
        return info != null && info.isConnected();
    }
}
