/*
 * Builds a two-column grid of the suit images found under ImageUtils.dataDir/suit and loads each
 * one with Glide. A tap stores the suit's position in ImageUtils.defaultFrameIndex, then a dialog
 * requests the storage permission (code 101) for the gallery or the camera permission (code 102).
 * From there the flow goes on in the activity's permission callback.
 */
package com.mitero.armyman.page;

import android.Manifest;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.mitero.armyman.R;
import com.mitero.armyman.pack.ImageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The "Select Suit" tab. Tapping a suit makes it the editor's default suit and asks for a photo
 * from the gallery (permission request 101) or the camera (102); HomePage handles the results.
 */
public class SuitFragment extends Fragment {

    /** The camera temp photo (set by HomePage); CropPage and EditorPage delete it when done. */
    public static String cameraPhotoPath;

    /**
     * Refilled on each onCreateView, so the grid matches the folder as it is when the view is
     * built.
     */
    private final List<String> suitPaths = new ArrayList<>();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout's root is the RecyclerView itself, so it is both the grid and the returned
        // view.
        RecyclerView recyclerView = (RecyclerView) inflater.inflate(R.layout.fragment_suit, container, false);
        // Same list and order as EditorPage's suit list, so a position means the same suit there.
        suitPaths.clear();
        File root = new File(ImageUtils.dataDir + "/suit");
        // list gives null when the folder is missing, which leaves the grid empty.
        String[] files = root.list();
        if (files != null) {
            for (String fileName : files) {
                suitPaths.add(root.getPath() + "/" + fileName);
            }
        }
        // Natural String order of the full paths, the same order PathComparator gives.
        Collections.sort(suitPaths);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
        recyclerView.setAdapter(new SuitAdapter());
        return recyclerView;
    }

    private void choosePhotoSource(int position) {
        // Stored before any permission is asked, so the chosen suit is in place when the photo
        // arrives.
        ImageUtils.defaultFrameIndex = position;
        new AlertDialog.Builder(requireContext())
                .setTitle("Choose a photo from")
                .setItems(new String[]{"Gallery", "Camera"}, (dialog, which) -> {
                    if (which == 0) {
                        ImageUtils.requestPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE, 101);
                    } else {
                        ImageUtils.requestPermission(getActivity(), Manifest.permission.CAMERA, 102);
                    }
                })
                .show();
    }

    private class SuitAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_suit, parent, false);
            // ViewHolder is abstract, so an empty anonymous subclass is enough; the item view is
            // used directly.
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            Glide.with(SuitFragment.this).load(Uri.parse("file://" + suitPaths.get(position))).into((ImageView) holder.itemView);
            holder.itemView.setOnClickListener(v -> choosePhotoSource(holder.getAdapterPosition()));
        }

        @Override
        public int getItemCount() {
            return suitPaths.size();
        }
    }
}
