/*
 * Streams the asset zip entry by entry into destDir on a background thread, creating folders as
 * needed and overwriting files already there, then calls the listener on the main thread. An
 * IOException stops the extraction at that entry and is only logged, so onExtractComplete runs
 * whether or not every file was written.
 */
package com.mitero.armyman.pack;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Unpacks a zip from the app's assets into a folder off the main thread, then reports back on it. */
public class ZipExtractTask extends AsyncTask<Void, Void, Void> {

    public interface OnExtractListener {
        void onExtractComplete();
    }

    private final Context context;
    private final String assetName;
    private final File destDir;
    private final OnExtractListener listener;

    public ZipExtractTask(Context context, String assetName, File destDir, OnExtractListener listener) {
        // The application context keeps the task from holding an activity while it runs.
        this.context = context.getApplicationContext();
        this.assetName = assetName;
        this.destDir = destDir;
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        byte[] buffer = new byte[8192];
        try (ZipInputStream zip = new ZipInputStream(context.getAssets().open(assetName))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File file = new File(destDir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Parent folders are made here because a zip need not list a directory before the
                // files inside it.
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    int n;
                    // read returns -1 at the end of the current entry, so this loop copies that
                    // one entry only.
                    while ((n = zip.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                }
            }
        } catch (IOException e) {
            Log.e("ZipExtractTask", "extracting " + assetName, e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        listener.onExtractComplete();
    }
}
