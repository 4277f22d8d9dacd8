/*
 * Binds each path of SelectSuitPage.suitPaths into a row whose root view is the ImageView, loaded
 * with Glide. A tap stores that row's position as ImageUtils.defaultFrameIndex and opens a
 * two-item dialog. Gallery launches an image pick through firstLauncher. Camera creates an empty,
 * uniquely named .jpg in the public Pictures folder, passes it to the camera app through
 * FileProvider as the output, and launches secondLauncher. The file is kept in the static
 * cameraFile, where ResultCallback finds it when the capture returns.
 */
package com.mitero.armyman.page;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.mitero.armyman.R;
import com.mitero.armyman.pack.ImageUtils;

import java.io.File;
import java.io.IOException;

/**
 * One row per path of SelectSuitPage.suitPaths. A tap makes that suit the default one and offers
 * Gallery or Camera; their results come back to ResultCallback (index 0 and 1).
 */
public final class SuitListAdapter extends RecyclerView.Adapter<SuitListAdapter.SuitHolder> {
    /** The file the camera writes to; ResultCallback reads it when the capture returns. */
    static File cameraFile;

    private final SelectSuitPage page;

    public SuitListAdapter(SelectSuitPage page) {
        this.page = page;
    }

    @NonNull
    @Override
    public SuitHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new SuitHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_select_suit, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull SuitHolder holder, int position) {
        // The position captured at bind time; it becomes the default suit index on a tap.
        final int index = position;
        Glide.with(page).load(Uri.parse("file://" + page.suitPaths.get(position))).into(holder.imageView);
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ImageUtils.defaultFrameIndex = index;
                showPhotoSourceDialog();
            }
        });
    }

    @Override
    public int getItemCount() {
        return page.suitPaths.size();
    }

    private void showPhotoSourceDialog() {
        // which is 0 for "Gallery" and 1 for "Camera", the order of the items array.
        new AlertDialog.Builder(page).setItems(new String[]{"Gallery", "Camera"}, (dialog, which) -> {
            if (which == 0) {
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                page.firstLauncher.launch(intent);
            } else {
                // The current time in milliseconds keeps each capture's name distinct from earlier
                // temp files.
                cameraFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "temp" + System.currentTimeMillis() + ".jpg");
                try {
                    // An IOException is only printed, and the capture is launched anyway.
                    cameraFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The authority is the package name plus ".provider", and it has to match a
                // FileProvider declared for that authority, otherwise getUriForFile throws.
                Uri photoUri = FileProvider.getUriForFile(page, page.getPackageName() + ".provider", cameraFile);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                // Lets the camera app open the content URI it is given.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                page.secondLauncher.launch(intent);
            }
        }).show();
    }

    static final class SuitHolder extends RecyclerView.ViewHolder {
        final ImageView imageView;

        SuitHolder(@NonNull View view) {
            super(view);
            // The row layout's root is the ImageView, so the view is cast directly.
            imageView = (ImageView) view;
        }
    }
}
