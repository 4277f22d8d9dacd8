/*
 * Routes the result of each SelectSuitPage launcher by the index it was built with; a result other
 * than RESULT_OK is dropped. A gallery URI is turned into a file path, and a capture uses the
 * camera file from SuitListAdapter; either path goes to CropPage through thirdLauncher. When that
 * chain returns OK, index 2 hands the eraser's bitmap to EditorPage.
 */
package com.mitero.armyman.page;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

/**
 * Results of SelectSuitPage's launchers, told apart by index: 0 the gallery pick and 1 the camera
 * capture (both open CropPage, as HomePage does), 2 the crop chain's end (opens EditorPage).
 */
public final class ResultCallback implements ActivityResultCallback<ActivityResult> {
    private final SelectSuitPage page;
    private final int index;

    public ResultCallback(SelectSuitPage page, int index) {
        this.page = page;
        this.index = index;
    }

    @Override
    public void onActivityResult(ActivityResult result) {
        if (result.getResultCode() != Activity.RESULT_OK) {
            return;
        }
        if (index == 2) {
            // The chain leaves its final bitmap in EraserPage.eraserBitmap, which becomes the
            // editor's photo before EditorPage starts.
            EditorPage.photoBitmap = EraserPage.eraserBitmap;
            page.startActivity(new Intent(page, EditorPage.class));
            return;
        }
        String path = null;
        if (index == 0) {
            Uri uri = result.getData().getData();
            try {
                path = HomePage.getPathFromUri(page, uri);
            } catch (Exception e) {
                // Second way of reading the path; if it also throws, a toast is shown and CropPage
                // is not opened.
                try {
                    path = HomePage.getDataPath(page, uri);
                } catch (Exception ee) {
                    Toast.makeText(page, "Load Image failed. Try again", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        } else {
            path = SuitListAdapter.cameraFile.getAbsolutePath();
            // Recorded so that the pages later in the chain can delete the temporary photo.
            SuitFragment.cameraPhotoPath = path;
        }
        Intent intent = new Intent(page, CropPage.class);
        intent.putExtra("photo", path);
        intent.putExtra("isMain", true);
        page.thirdLauncher.launch(intent);
    }
}
