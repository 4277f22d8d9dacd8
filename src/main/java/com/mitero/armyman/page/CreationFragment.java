/*
 * Shows the app's saved PNG pictures in a three-column grid and lets the user mark and delete
 * them. onCreateView builds the grid and wires HomePage's three toolbar icons. onResume and the
 * delete action call reloadCreations, which rereads the folder and rebuilds the creations and
 * selectedFlags lists, index for index. The adapter reads those static lists and selectionMode on
 * every bind, so each change to them is followed by a notify call. A tap toggles an item's mark in
 * selection mode and otherwise opens the picture in HalfViewPage.
 */
package com.mitero.armyman.page;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mitero.armyman.R;
import com.mitero.armyman.pack.ImageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The "My Creation" tab: the PNGs the editor saved into Pictures/<app_name>, newest first.
 * HomePage's static icons are its toolbar: select_img starts selection mode, imgSelAll marks every
 * picture and img_delsel deletes the marked ones. The lists are static so HomePage can reset the
 * selection; they are never null.
 */
public class CreationFragment extends Fragment {

    /**
     * Parallel with selectedFlags: selectedFlags.get(i) is the mark of creations.get(i), and
     * reloadCreations rebuilds both at the same length.
     */
    public static List<File> creations = new ArrayList<>();
    public static List<Boolean> selectedFlags = new ArrayList<>();
    /**
     * Read by the adapter on each bind, both to show the check icons and to choose what a tap
     * does.
     */
    public static boolean selectionMode;
    /** Set in onCreateView. The ViewPager creates both tabs on its first layout. */
    public static RecyclerView recyclerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_creation, container, false);
        recyclerView = view.findViewById(R.id.rvCreation);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        recyclerView.setAdapter(new CreationAdapter());

        // Each new view replaces the toolbar listeners, so the icons act on the latest instance of
        // this fragment.
        HomePage.selectImage.setOnClickListener(v -> showSelectionMode(true));
        HomePage.selectAllImage.setOnClickListener(v -> {
            // Marks every entry; the full notify then redraws each item's check icon as on.
            for (int i = 0; i < selectedFlags.size(); i++) {
                selectedFlags.set(i, true);
            }
            recyclerView.getAdapter().notifyDataSetChanged();
        });
        HomePage.deleteSelectedImage.setOnClickListener(v -> {
            // Walks both lists by the same index, which works because they have equal length.
            // Whatever delete returns, the lists are rebuilt from disk afterwards, so a file that
            // stayed on disk shows up again.
            for (int i = 0; i < creations.size(); i++) {
                if (selectedFlags.get(i)) {
                    creations.get(i).delete();
                }
            }
            // Leaving selection mode first hides the check icons; the reload then resets every
            // mark to false.
            showSelectionMode(false);
            reloadCreations();
        });

        // The answer comes to HomePage.onRequestPermissionsResult, which calls reloadCreations.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ImageUtils.requestPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE, 103);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rereading on each resume makes pictures saved by the editor while this tab was hidden
        // appear on return.
        reloadCreations();
    }

    /**
     * on hides the select icon and shows delete and select-all; off does the reverse. The notify
     * shows or hides every item's check icon.
     */
    private void showSelectionMode(boolean on) {
        selectionMode = on;
        HomePage.selectImage.setVisibility(on ? View.GONE : View.VISIBLE);
        HomePage.deleteSelectedImage.setVisibility(on ? View.VISIBLE : View.GONE);
        HomePage.selectAllImage.setVisibility(on ? View.VISIBLE : View.GONE);
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Reads the folder EditorPage saves into (FileStorage: Pictures/<app_name>) again and clears
     * the marks. It works through the static recyclerView, so HomePage may call it on its own
     * instance after the activity was recreated.
     */
    public void reloadCreations() {
        Context context = recyclerView.getContext();
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                context.getString(R.string.app_name));
        // The suffix test is case-insensitive, so "A.PNG" is listed as well as "a.png".
        File[] files = dir.listFiles((d, name) -> name.toLowerCase().endsWith(".png"));
        // listFiles gives null when the folder is missing or cannot be read, for example before
        // the first save; that case becomes an empty grid.
        if (files == null) {
            files = new File[0];
        }
        // Newest modification time first; on a tie, names in descending order, so of two files
        // with equal times "b.png" comes before "a.png".
        Arrays.sort(files, (a, b) -> a.lastModified() != b.lastModified()
                ? Long.compare(b.lastModified(), a.lastModified()) : b.getName().compareTo(a.getName()));
        creations = new ArrayList<>(Arrays.asList(files));
        selectedFlags = new ArrayList<>();
        for (int i = 0; i < creations.size(); i++) {
            selectedFlags.add(false);
        }
        // The "no creation" text lives in the RecyclerView's parent layout and is shown only when
        // the list is empty.
        recyclerView.getAdapter().notifyDataSetChanged();
        ((View) recyclerView.getParent()).findViewById(R.id.txtNoCreation)
                .setVisibility(creations.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /** Reads the static lists on each bind, since HomePage and reloadCreations replace them. */
    static class CreationAdapter extends RecyclerView.Adapter<CreationAdapter.Holder> {

        static class Holder extends RecyclerView.ViewHolder {
            ImageView image, check;

            Holder(View view) {
                super(view);
                image = view.findViewById(R.id.imgCreation);
                check = view.findViewById(R.id.imgCheck);
            }
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_creation, parent, false));
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            // The bitmap is decoded again on each bind, at a requested size of 300 by 300.
            holder.image.setImageBitmap(ImageUtils.decodeSampledBitmap(creations.get(position), 300, 300));
            holder.check.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
            holder.check.setImageResource(selectedFlags.get(position) ? R.drawable.cr_check_on : R.drawable.cr_check_off);
            holder.itemView.setOnClickListener(v -> {
                // The position is read when the tap happens rather than captured at bind time,
                // because the holder can be rebound to another row.
                int pos = holder.getAdapterPosition();
                if (selectionMode) {
                    // Only the tapped item is redrawn, not the whole grid.
                    selectedFlags.set(pos, !selectedFlags.get(pos));
                    notifyItemChanged(pos);
                } else {
                    v.getContext().startActivity(new Intent(v.getContext(), HalfViewPage.class)
                            .putExtra("path", creations.get(pos).getPath()));
                }
            });
        }

        @Override
        public int getItemCount() {
            return creations.size();
        }
    }
}
