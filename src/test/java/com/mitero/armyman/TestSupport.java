package com.mitero.armyman;

import android.os.Environment;

import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/** Helpers shared by the tests. */
public final class TestSupport {
    private TestSupport() {
    }

    /** Writes a w x h PNG of one ARGB colour to dir/name (creating dir) and returns the file. */
    public static File png(File dir, String name, int w, int h, int color) throws IOException {
        return png(dir, name, w, h, color, color, 0);
    }

    /** As above, with the top band rows in topColor. */
    public static File png(File dir, String name, int w, int h, int color, int topColor, int band) throws IOException {
        dir.mkdirs();
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                img.setRGB(x, y, y < band ? topColor : color);
            }
        }
        File f = new File(dir, name);
        ImageIO.write(img, "png", f);
        return f;
    }

    /**
     * Lays out Robolectric's shared storage as on a device (Pictures under the storage root, as the
     * FileProvider external-path needs) in one fixed folder for all tests, since FileProvider keeps the
     * roots of its first call in a static. Returns the emptied Pictures folder.
     */
    public static File devicePictures() {
        File root = new File(System.getProperty("java.io.tmpdir"), "armyman-sdcard");
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(root.toPath());
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        for (File f : pictures.listFiles()) {
            f.delete();
        }
        return pictures;
    }
}
