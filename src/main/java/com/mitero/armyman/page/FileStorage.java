package com.mitero.armyman.page;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/** Where saved pictures go: a folder of the public Pictures directory. */
public class FileStorage {
    private final Context context;

    public FileStorage(Context context) {
        this.context = context;
    }

    /** Returns Pictures/folder/fileName, creating the folder when missing. */
    public File getOutputFile(String folder, String fileName) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folder);
        dir.mkdirs();
        return new File(dir, fileName);
    }
}
