/*
 * Runs a photo editing screen that shows a person photo behind a selectable suit overlay. The
 * photo sits over a background picture or colour, with stickers and text on top, and the composed
 * result is saved as a PNG. The photo arrives through the static photoBitmap and is drawn by a
 * PhotoEditView inside backgroundContainer. Camera capture, gallery pick, crop and erase all end
 * by replacing that bitmap, with crop and erase handing bitmaps through static fields on CropPage
 * and EraserPage under request codes 101 to 103. Panels open from onClickEditor and close one at a
 * time through onBackPressed, which offers to leave only when none is open. Saving captures
 * editorFrame on the UI thread, writes the file in the background and passes its path to
 * HalfViewPage.
 */
package com.mitero.armyman.page;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.mitero.armyman.R;
import com.mitero.armyman.pack.CustomHorizontalSlideColorPicker;
import com.mitero.armyman.pack.ImageUtils;
import com.mitero.armyman.pack.PhotoEditView;
import com.mitero.armyman.pack.ThemeUtils;
import com.mitero.armyman.sticker.DeleteIconAction;
import com.mitero.armyman.sticker.ResizeIconAction;
import com.mitero.armyman.sticker.StickerDrawable;
import com.mitero.armyman.sticker.StickerIcon;
import com.mitero.armyman.sticker.StickerIconListener;
import com.mitero.armyman.sticker.StickerItem;
import com.mitero.armyman.sticker.StickerView;
import com.mitero.armyman.touch.TouchLockListener;
import com.mitero.armyman.txt_sticker.TextStickerView;
import com.google.android.cameraview.CameraView;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * All view fields are bound in onCreate before any setup method or listener runs. The three list
 * panels are filled from folders under ImageUtils.dataDir.
 */
public class EditorPage extends AppCompatActivity {
    /**
     * Set to true just before the crop page starts from the crop button, and set back to false
     * when a gallery pick returns under request code 103.
     */
    public static boolean isCropping;
    /**
     * Full paths of the suit overlay images in plain string order; a position in the frame list
     * indexes straight into this list.
     */
    private ArrayList<String> suitPaths;
    TextView titleText;
    FrameLayout editorFrame;
    FrameLayout backgroundContainer;
    StickerView stickerView;
    CameraView cameraView;
    ImageView flipButton;
    ImageView applyButton;
    ImageView backgroundImage;
    ImageView lockButton;
    ImageView undoButton;
    ImageView redoButton;
    ImageView frameSelectButton;
    ImageView backgroundButton;
    ImageView bgColorButton;
    ImageView stickerButton;
    ImageView addTextButton;
    LinearLayout topLayout;
    LinearLayout bottomLayout;
    LinearLayout cameraLayout;
    LinearLayout frameLayout;
    LinearLayout backgroundLayout;
    LinearLayout bgColorLayout;
    LinearLayout eraseLayout;
    LinearLayout stickerLayout;
    LinearLayout addTextLayout;
    RecyclerView frameRecycler;
    RecyclerView backgroundRecycler;
    RecyclerView stickerRecycler;
    RecyclerView fontRecycler;
    FileStorage fileStorage;
    ImageView frameImage;
    PhotoEditView editView;
    SeekBar eraserSizeBar;
    SeekBar eraserOffsetBar;
    /**
     * Set on the background thread during save to the absolute path of the PNG being written.
     */
    String savedPath;
    CustomHorizontalSlideColorPicker bgColorPicker;
    CustomHorizontalSlideColorPicker textColorPicker;
    int screenHeight;
    int screenWidth;
    /**
     * Zero means no colour is chosen. Tapping a background image resets it to zero, while the
     * colour picker stores the picked int here.
     */
    int bgColor = 0;
    private ArrayList<String> bgPaths;
    private ArrayList<String> stickerPaths;
    private ArrayList<String> fontPaths;
    TextStickerView selectedText;
    private InterstitialAd interstitialAd;
    /**
     * Static so the photo can be set before this activity exists. onCreate builds the edit view
     * from it, and capture, crop, erase and flip all replace it.
     */
    public static Bitmap photoBitmap;
    /**
     * One map per text sticker, stored at the index equal to that sticker's view id. Its "font"
     * entry is a position in fontPaths. Removing a text view leaves its map in place, so the ids
     * of the remaining texts still index correctly.
     */
    ArrayList<HashMap<String, Integer>> textAttributes;
    FontAdapter fontAdapter;
    BgAdapter bgAdapter;
    /**
     * Handle icons with their actions. The same list is set on stickerView again after each
     * sticker is selected or added.
     */
    List<StickerIcon> stickerIcons;

    /**
     * Each picture the camera delivers goes through processCapturedPhoto. A garbage collection is
     * requested first, just before a full-size image is decoded.
     */
    private CameraView.Callback createCameraListener() {
        return new CameraView.Callback() {
            @Override
            public void onPictureTaken(@NonNull CameraView cameraView, @NonNull byte[] data) {
                super.onPictureTaken(cameraView, data);
                System.gc();
                processCapturedPhoto(data);
            }
        };
    }

    /**
     * Turns the captured bytes into a bitmap sized for the editor, in this order: decode, scale to
     * the screen height, mirror for the front camera, rotate to portrait, then crop to the editor
     * frame. The result replaces the edit view and is sent straight to the crop page.
     */
    @SuppressLint("StaticFieldLeak")
    private void processCapturedPhoto(final byte[] data) {
        new AsyncTask<Void, Void, Bitmap>() {
            ProgressDialog dialog;
            // Editor frame size, copied on the UI thread in onPreExecute so the background work
            // never reads the view.
            int width;
            int height;

            @Override
            protected Bitmap doInBackground(Void... params) {
                try {
                    // Any exception along this chain is caught below and becomes a null result,
                    // which onPostExecute reports with a "Try again" toast.
                    Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
                    bm = ImageUtils.scaleToHeight(bm, screenHeight);
                    bm = mirrorIfFrontCamera(bm);
                    // getRotationDegrees is always called with front set to true here, whatever
                    // the facing. A landscape result of 1600x1200 therefore gets 90 degrees and
                    // becomes 1200x1600, while a portrait one is left as it is.
                    bm = rotateBitmap(bm, getRotationDegrees(bm, true));
                    // The frame height is passed before the frame width, in the same order as
                    // ImageUtils.cropToFrame receives them.
                    bm = ImageUtils.cropToFrame(bm, height, width);
                    return bm;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // Dismissed first so the progress dialog closes on both the success and the
                // failure branch.
                dialog.dismiss();
                Log.i("_test", "helllo OnPostExecution");
                if (bitmap != null) {
                    photoBitmap = bitmap;
                    // The old edit view is discarded and a new one is built over the new photo.
                    // setup is called only after the view is attached to the container.
                    backgroundContainer.removeAllViews();
                    editView = new PhotoEditView(EditorPage.this, photoBitmap, backgroundContainer);
                    backgroundContainer.addView(editView);
                    editView.setup();
                    // With the camera panel open, this call takes the first branch of
                    // onBackPressed. It hides the camera and restores the editor bars instead of
                    // asking to exit.
                    onBackPressed();

                    // The crop page starts 500 ms later with the new edit view's bitmap. That
                    // bitmap is handed over through the static CropPage.photoBitmap, and the
                    // result comes back under request code 101.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            CropPage.photoBitmap = editView.bitmap;
                            startActivityForResult(new Intent(EditorPage.this, CropPage.class), 101);
                        }
                    }, 500);
                } else
                    Toast.makeText(EditorPage.this, "Try again", Toast.LENGTH_SHORT).show();
            }

            @Override
            protected void onPreExecute() {
                // The dialog cannot be cancelled, which keeps the user on this screen until
                // onPostExecute dismisses it.
                dialog = new ProgressDialog(EditorPage.this);
                dialog.setMessage("Please wait");
                dialog.setCancelable(false);
                dialog.show();
                // Read on the UI thread before doInBackground starts. Both values are zero if the
                // frame has not been laid out yet.
                width = editorFrame.getWidth();
                height = editorFrame.getHeight();
            }
        }.execute();
    }

    /**
     * Returns 90 when the bitmap is in the orientation that needs turning, and 0 otherwise. With
     * front true, a wider-than-tall bitmap such as 4000x3000 gets 90. With front false, a
     * taller-than-wide one such as 3000x4000 gets 90. A square bitmap gets 0 either way.
     */
    private static int getRotationDegrees(Bitmap bitmap, boolean front) {
        if (front)
            return bitmap.getWidth() > bitmap.getHeight() ? 90 : 0;
        return bitmap.getWidth() < bitmap.getHeight() ? 90 : 0;
    }

    /**
     * Lists the files under dataDir/bg. A missing folder leaves the list empty.
     */
    private void setupBackgroundList() {
        bgPaths = new ArrayList<>();
        File root = new File(ImageUtils.dataDir + "/bg");
        if (root.exists()) {
            String[] files = root.list();
            for (String fileName : files) {
                File file = new File(root.getPath() + "/" + fileName);
                bgPaths.add(file.getPath());
            }
        }
        // Plain string comparison on full paths, so ".../bg/10.png" sorts before ".../bg/2.png".
        // The file naming therefore decides the order of the list.
        Collections.sort(bgPaths, new Comparator<String>() {
            @Override
            public int compare(String b1, String b2) {
                return b1.compareTo(b2);

            }
        });
        // The adapter reads the selected position from backgroundRecycler's tag, so that tag must
        // hold a numeric string whenever the list binds.
        backgroundRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        bgAdapter = new BgAdapter();
        backgroundRecycler.setAdapter(bgAdapter);
    }

    /**
     * Background thumbnails. The selected index is kept as a string in the recycler's tag, and the
     * colour picker writes "-1" there so that no item is highlighted. Position 0 stands for having
     * no background image.
     */
    private class BgAdapter extends RecyclerView.Adapter<BgAdapter.BgHolder> {
        @Override
        public BgHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_frame, null);
            return new BgHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull BgHolder holder, final int position) {
            // Each bind decodes the full image file synchronously for its thumbnail.
            Bitmap bitmap = BitmapFactory.decodeFile(bgPaths.get(position));
            holder.imageView.setImageBitmap(bitmap);
            // rect_1 marks the selected item and rect_5 marks all the others.
            int selected = Integer.parseInt(backgroundRecycler.getTag().toString());
            if (selected == position) {
                holder.borderLayout.setBackgroundResource(R.drawable.rect_1);
            } else {
                holder.borderLayout.setBackgroundResource(R.drawable.rect_5);
            }
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int selected = Integer.parseInt(backgroundRecycler.getTag().toString());
                    // Tapping the item that is already selected does nothing.
                    if (selected == position)
                        return;
                    else {
                        // Choosing an image clears any colour choice: the picker goes back to
                        // white, bgColor to zero and the backdrop to transparent, so colour and
                        // picture never show together.
                        bgColorPicker.setColor(Color.WHITE);
                        bgColor = 0;
                        backgroundImage.setBackgroundColor(Color.TRANSPARENT);
                        // Position 0 removes the picture and leaves only the transparent backdrop.
                        if (position == 0) {
                            backgroundImage.setImageBitmap(null);
                        } else {
                            Bitmap bitmap = BitmapFactory.decodeFile(bgPaths.get(position));
                            backgroundImage.setImageBitmap(bitmap);
                        }
                        // The new selection is stored before the full rebind, so the old item
                        // loses its highlight and the new one gains it.
                        backgroundRecycler.setTag("" + position);
                        notifyDataSetChanged();
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return bgPaths.size();
        }

        class BgHolder extends RecyclerView.ViewHolder {
            LinearLayout itemLayout;
            LinearLayout borderLayout;
            ImageView imageView;

            BgHolder(@NonNull View view) {
                super(view);
                itemLayout = view.findViewById(R.id.llMain);
                borderLayout = view.findViewById(R.id.llBorder);
                imageView = view.findViewById(R.id.imgFrame);
                // The sizes scale with screen density. At a density scale of 3 the thumbnail is
                // 150x180 px with 6 px of padding.
                int width = (int) (ImageUtils.getDensityScale(EditorPage.this) * 50);
                int height = (int) (ImageUtils.getDensityScale(EditorPage.this) * 60);
                int padding = (int) (ImageUtils.getDensityScale(EditorPage.this) * 2);
                imageView.setLayoutParams(new LinearLayout.LayoutParams(width, height));
                borderLayout.setPadding(padding, padding, padding, padding);
            }
        }
    }

    /**
     * Loads the suit overlays from dataDir/suit, shows the default one right away and marks it as
     * selected in the list. It then scrolls the list so the default item is in view.
     */
    private void setupFrameList() {
        suitPaths = new ArrayList<>();
        File root = new File(ImageUtils.dataDir + "/suit");
        if (root.exists()) {
            String[] files = root.list();
            for (String fileName : files) {
                File file = new File(root.getPath() + "/" + fileName);
                suitPaths.add(file.getPath());
            }
        }
        // Same plain string ordering as the background list, so defaultFrameIndex refers to a
        // position in this sorted order.
        Collections.sort(suitPaths, new Comparator<String>() {
            @Override
            public int compare(String b1, String b2) {
                return b1.compareTo(b2);

            }
        });
        // Decoded at once, so the folder must hold an entry at ImageUtils.defaultFrameIndex. The
        // tag set next is the same index as a string, which the adapter parses on every bind.
        Bitmap bitmap = BitmapFactory.decodeFile(suitPaths.get(ImageUtils.defaultFrameIndex));
        frameImage.setImageBitmap(bitmap);
        frameRecycler.setTag("" + ImageUtils.defaultFrameIndex);
        frameRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        frameRecycler.setAdapter(new FrameAdapter());
        frameRecycler.scrollToPosition(ImageUtils.defaultFrameIndex);
    }

    /**
     * Suit overlay thumbnails. A tap replaces the overlay image shown over the photo, and
     * selection is tracked in frameRecycler's tag just as the background list does.
     */
    private class FrameAdapter extends RecyclerView.Adapter<FrameAdapter.FrameHolder> {
        @Override
        public FrameHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_frame, null);
            return new FrameHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull FrameHolder holder, final int position) {
            // Glide loads thumbnails asynchronously from a file URI, while a chosen overlay below
            // is decoded synchronously at full size.
            Glide.with(EditorPage.this).load(Uri.parse("file://" + suitPaths.get(position))).into(holder.imageView);
            int selected = Integer.parseInt(frameRecycler.getTag().toString());
            if (selected == position) {
                holder.borderLayout.setBackgroundResource(R.drawable.rect_1);
            } else {
                holder.borderLayout.setBackgroundResource(R.drawable.rect_5);
            }
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int selected = Integer.parseInt(frameRecycler.getTag().toString());
                    if (selected == position)
                        return;
                    else {
                        // Only the bitmap changes. Any position or scaling already applied to
                        // frameImage by touch stays as it is.
                        Bitmap bitmap = BitmapFactory.decodeFile(suitPaths.get(position));
                        frameImage.setImageBitmap(bitmap);
                        frameRecycler.setTag("" + position);
                        notifyDataSetChanged();
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return suitPaths.size();
        }

        class FrameHolder extends RecyclerView.ViewHolder {
            LinearLayout itemLayout;
            LinearLayout borderLayout;
            ImageView imageView;

            FrameHolder(@NonNull View view) {
                super(view);
                itemLayout = view.findViewById(R.id.llMain);
                borderLayout = view.findViewById(R.id.llBorder);
                imageView = view.findViewById(R.id.imgFrame);
                // Square thumbnails of 85 scaled units, 255 px at scale 3. The padding of 10 is
                // raw pixels and does not scale.
                int width = (int) (ImageUtils.getDensityScale(EditorPage.this) * 85);
                imageView.setLayoutParams(new LinearLayout.LayoutParams(width, width));
                borderLayout.setPadding(10, 10, 10, 10);
            }
        }
    }

    /**
     * Resolves a content URI to a file path by asking for the DATA column only.
     * getColumnIndexOrThrow throws when that column is missing, and try-with-resources closes the
     * cursor on every path out. onActivityResult uses this as the fallback when getImagePath
     * throws.
     */
    public static String getImagePathStrict(Context context, Uri contentUri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        try (Cursor cursor = context.getContentResolver().query(contentUri, projection, null, null, null)) {
            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(columnIndex);
        }
    }

    /**
     * Lenient path lookup that asks for all columns. When the resolver returns no cursor, the
     * URI's own path is used. Any exception thrown while reading the cursor goes up to
     * onActivityResult, which then tries getImagePathStrict.
     */
    public static String getImagePath(Context context, Uri uri) {
        String result;
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        if (cursor == null) {
            result = uri.getPath();
        } else {
            try {
                cursor.moveToFirst();
                int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                result = cursor.getString(idx);
            } finally {
                // Closed in finally so the cursor is released even when reading the column throws.
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Fills the sticker list, builds the handle icons, links sticker selection to text deselection
     * and fills the font list. It also routes text colour changes to the selected text. It must
     * run after the views are bound in onCreate.
     */
    private void setupStickersAndFonts() {
        stickerPaths = new ArrayList<>();
        File root = new File(ImageUtils.dataDir + "/stickers");
        if (root.exists()) {
            String[] files = root.list();
            for (String fileName : files) {
                File file = new File(root.getPath() + "/" + fileName);
                stickerPaths.add(file.getPath());
            }
        }
        // Same plain string ordering as the other lists, so sticker thumbnails appear in file name
        // order.
        Collections.sort(stickerPaths, new Comparator<String>() {
            @Override
            public int compare(String b1, String b2) {
                return b1.compareTo(b2);
            }
        });
        stickerRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        stickerRecycler.setAdapter(new StickerAdapter());
        // Each handle drawable is paired with the action it triggers. Delete and resize use
        // library actions, while rotate is handled inline below.
        StickerIcon deleteIcon = new StickerIcon(getDrawable(R.drawable.ic_st_close), 0);
        deleteIcon.setOnIconAction(new DeleteIconAction());
        StickerIcon rotateIcon = new StickerIcon(getDrawable(R.drawable.ic_st_rotate), 1);
        // Rotation reacts only to move events; down and up are left as no-ops.
        rotateIcon.setOnIconAction(new StickerIconListener() {
            @Override
            public void onActionMove(StickerView stickerView, MotionEvent event) {
                stickerView.rotate(event);
            }

            @Override
            public void onActionDown(StickerView stickerView, MotionEvent event) {

            }

            @Override
            public void onActionUp(StickerView stickerView, MotionEvent event) {

            }
        });
        StickerIcon resizeIcon = new StickerIcon(getDrawable(R.drawable.ic_st_resize), 3);
        resizeIcon.setOnIconAction(new ResizeIconAction());
        stickerIcons = Arrays.asList(deleteIcon, resizeIcon, rotateIcon);
        stickerView.setIcons(stickerIcons);
        // Selecting a sticker ends text editing first, so a sticker and a text are never shown as
        // selected together. The handles are then set again on the refreshed view.
        stickerView.setStickerViewListener(new StickerView.StickerViewListener() {
            @Override
            public void onStickerSelected(StickerItem stickerItem) {
                deselectTexts();
                stickerView.refresh();
                stickerView.setIcons(stickerIcons);
            }
        });
        // Starts empty on each creation, so text ids, which come from its size, begin again at 0.
        textAttributes = new ArrayList<>();
        fontPaths = new ArrayList<>();
        // Absolute paths with no sort. After the reverse below, index 0, the font given to every
        // new text, is the last name that File.list returned.
        File fontRoot = new File(ImageUtils.dataDir + "/font");
        if (fontRoot.exists()) {
            String[] files = fontRoot.list();
            for (String fileName : files) {
                File file = new File(fontRoot.getPath() + "/" + fileName);
                fontPaths.add(file.getAbsolutePath());
            }
        }
        //fonts loaded
        Collections.reverse(fontPaths);
        fontRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        fontAdapter = new FontAdapter();
        fontRecycler.setAdapter(fontAdapter);
        // The picker reports its colour as a decimal string, which is parsed and applied to
        // whichever text is currently selected.
        textColorPicker.setOnColorChangedListener(new CustomHorizontalSlideColorPicker.ColorChangeListener() {
            @Override
            public void onColorChanged(String color) {
                selectedText.setColorText(Integer.parseInt(color));
            }
        });
    }

    /**
     * A new listener is created for each text added, and every one of them acts on the shared
     * selection fields of this activity.
     */
    private TextStickerView.TextStickerListener createTextStickerListener() {
        return new TextStickerView.TextStickerListener() {
            @Override
            public void onTextDeselected(TextStickerView textStickerView) {
                deselectTexts();
            }

            @Override
            public void onTextSelected(TextStickerView textStickerView) {
                // Closes any other open panel with one back step before the text panel is shown.
                if (frameLayout.getVisibility() == View.VISIBLE || backgroundLayout.getVisibility() == View.VISIBLE || bgColorLayout.getVisibility() == View.VISIBLE || eraseLayout.getVisibility() == View.VISIBLE || stickerLayout.getVisibility() == View.VISIBLE)
                    onBackPressed();
                // selectedText is assigned before deselectTexts runs. deselectTexts then finishes
                // editing on every text and hides the text panel, which is shown again below.
                selectedText = textStickerView;
                deselectTexts();
                stickerView.deselectAll();
                fontAdapter.notifyDataSetChanged();
                // The font for this text is found through its id in textAttributes, and the font
                // list scrolls so that font is in view.
                int font = textAttributes.get(selectedText.getId()).get("font");
                fontRecycler.scrollToPosition(font);
                textColorPicker.setColor(selectedText.getColorText());
                addTextLayout.setVisibility(View.VISIBLE);
                addTextButton.setImageResource(R.drawable.img_suit_opt9_presed);
            }

            @Override
            public void onTextDoubleTap(TextStickerView textStickerView) {
                // A double tap opens the edit dialog for selectedText, which onTextSelected has
                // already set if it ran for the same touch.
                showEditTextDialog();
            }
        };
    }

    /**
     * A single listener type serves both eraser bars and tells them apart by object identity. Both
     * do nothing until an edit view exists.
     */
    private SeekBar.OnSeekBarChangeListener createEraserSeekListener() {
        return new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (seekBar == eraserSizeBar) {
                    if (editView == null)
                        return;
                    else {
                        // Values of 25 or less are ignored and the last width stays. A progress of
                        // 40 sets a stroke width of 40 and an eraser radius of 20.
                        if (progress > 25) {
                            editView.paint.setStrokeWidth(progress);
                            editView.eraserRadius = progress * 1f / 2;
                        }
                        editView.invalidate();
                    }
                } else if (seekBar == eraserOffsetBar) {
                    if (editView == null)
                        return;
                    else {
                        // The offset is twice the bar value, so a progress of 30 gives an offset
                        // of 60.
                        editView.eraserOffset = progress * 2;
                        editView.invalidate();
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        };
    }

    /**
     * Shows the text entry dialog. Confirming with non-empty text creates a new text sticker with
     * the first font and the default colour, records its attributes and opens the text panel.
     * Empty input only shows an error and keeps the dialog open.
     */
    private void showAddTextDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_add_text);
        TextView title = dialog.findViewById(R.id.txtTitleText);
        ImageView close = dialog.findViewById(R.id.imgCloseTextSticker);
        final EditText editText = dialog.findViewById(R.id.edtSticker);
        ImageView add = dialog.findViewById(R.id.imgAdd);
        title.setText("Add Text");
        add.setImageResource(R.drawable.img_add);
        editText.setError(null);
        editText.setText("");
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Forces the soft keyboard open so typing can start at once. Each way out of the dialog
        // hides it again.
        imm.toggleSoftInputFromWindow(editText.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.imgAdd:
                        if (TextUtils.isEmpty(editText.getText())) {
                            editText.setError("Please enter text");
                            editText.requestFocus();
                        } else {
                            // Every text view gets a new listener bound to this activity's panels
                            // and selection.
                            selectedText = new TextStickerView(EditorPage.this, createTextStickerListener());
                            selectedText.setstring(editText.getText().toString());
                            Typeface typeface = Typeface.createFromFile(fontPaths.get(0));
                            selectedText.setTypeface(typeface);
                            selectedText.setColorText(Color.parseColor("#000080"));
                            // The id is set to the current count before the map is added, so it
                            // equals the map's index. With two texts already present, the new text
                            // gets id 2 and its map lands at index 2.
                            selectedText.setId(textAttributes.size());
                            editorFrame.addView(selectedText);
                            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) selectedText.getLayoutParams();
                            // Centres the text horizontally. On a 1080 px screen with a 600 px
                            // wide text the left margin is 240.
                            params.leftMargin = (screenWidth - params.width) / 2;
                            HashMap<String, Integer> map = new HashMap<>();
                            map.put("font", 0);
                            map.put("color", 0);
                            textAttributes.add(map);
                            // The picker and the font list are synced to the new text's defaults,
                            // and the rebind highlights font 0.
                            textColorPicker.setColor(Color.parseColor("#000080"));
                            fontAdapter.notifyDataSetChanged();
                            fontRecycler.scrollToPosition(0);
                            addTextLayout.setVisibility(View.VISIBLE);
                            addTextButton.setImageResource(R.drawable.img_suit_opt9_presed);
                            // Hides the keyboard for whichever view holds focus before the dialog
                            // closes.
                            View view2 = getCurrentFocus();
                            if (view2 != null) {
                                InputMethodManager inputManager = (InputMethodManager)
                                        getSystemService(Context.INPUT_METHOD_SERVICE);
                                inputManager.hideSoftInputFromWindow(view2.getWindowToken(), 0);
                            }
                            dialog.dismiss();
                        }
                        break;
                    // Closing adds nothing and only hides the keyboard.
                    case R.id.imgCloseTextSticker:
                        View view2 = getCurrentFocus();
                        if (view2 != null) {
                            InputMethodManager inputManager = (InputMethodManager)
                                    getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputManager.hideSoftInputFromWindow(view2.getWindowToken(), 0);
                        }
                        dialog.dismiss();
                        break;
                }
            }
        };
        close.setOnClickListener(clickListener);
        add.setOnClickListener(clickListener);
        dialog.show();
    }

    /**
     * Only the front camera's image is mirrored. It is mirrored about its
     * centre so it keeps the same bounds; other facings pass through unchanged.
     */
    private Bitmap mirrorIfFrontCamera(Bitmap bitmap) {
        // The matrix stays identity unless the front camera is active, so createBitmap returns an
        // unmirrored copy for the back camera.
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Matrix matrix = new Matrix();
        if (cameraView.getFacing() == CameraView.FACING_FRONT) {
            matrix.postScale(-1, 1, width / 2f, height / 2f);
        }
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }

    /**
     * Touches on the overlay or the camera preview clear text and sticker selection. Returning
     * false leaves the event unconsumed, so the view's own handling still receives it.
     */
    private View.OnTouchListener createFrameTouchListener() {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                deselectTexts();
                stickerView.deselectAll();
                return false;
            }
        };
    }

    /**
     * Same dialog layout as adding text, but prefilled with selectedText's current string and the
     * cursor placed at its end. Confirming changes only that text's string.
     */
    private void showEditTextDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_add_text);
        TextView title = dialog.findViewById(R.id.txtTitleText);
        ImageView close = dialog.findViewById(R.id.imgCloseTextSticker);
        final EditText editText = dialog.findViewById(R.id.edtSticker);
        ImageView add = dialog.findViewById(R.id.imgAdd);
        title.setText("Edit Text");
        add.setImageResource(R.drawable.img_edit);
        editText.setError(null);
        // Reads the inner text view directly, so selectedText must be set. It is set by
        // onTextSelected, which runs before the double tap that opens this dialog.
        editText.setText(selectedText.textView.getText().toString());
        editText.setSelection(selectedText.textView.getText().toString().length());
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.toggleSoftInputFromWindow(editText.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.imgAdd:
                        if (TextUtils.isEmpty(editText.getText())) {
                            editText.setError("Please enter text");
                            editText.requestFocus();
                        } else {
                            selectedText.setstring(editText.getText().toString());
                            // The field is cleared before the dialog closes.
                            editText.setText("");
                            View view2 = getCurrentFocus();
                            if (view2 != null) {
                                InputMethodManager inputManager = (InputMethodManager)
                                        getSystemService(Context.INPUT_METHOD_SERVICE);
                                inputManager.hideSoftInputFromWindow(view2.getWindowToken(), 0);
                            }
                            dialog.dismiss();
                        }
                        break;
                    case R.id.imgCloseTextSticker:
                        View view2 = getCurrentFocus();
                        if (view2 != null) {
                            InputMethodManager inputManager = (InputMethodManager)
                                    getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputManager.hideSoftInputFromWindow(view2.getWindowToken(), 0);
                        }
                        dialog.dismiss();
                        break;
                }
            }
        };
        close.setOnClickListener(clickListener);
        add.setOnClickListener(clickListener);
        dialog.show();
    }

    /**
     * Font picker rows. Each row previews its font by loading it from file on every bind. The
     * highlight comes from the selected text's map, so the list always shows the currently
     * selected text's font and is rebound whenever that selection changes.
     */
    private class FontAdapter extends RecyclerView.Adapter<FontAdapter.FontHolder> {
        @Override
        public FontHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
            View view = LayoutInflater.from(EditorPage.this).inflate(R.layout.item_select_add_text_font, null);
            return new FontHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull FontHolder holder, final int position) {
            Typeface font = Typeface.createFromFile(fontPaths.get(position));
            holder.fontText.setTypeface(font);
            // The map for selectedText is looked up once per bind and captured by the click
            // handler, so a tap updates that same text even if the selection changes later.
            final HashMap<String, Integer> attributes = textAttributes.get(selectedText.getId());
            int selected = attributes.get("font");
            if (selected == position)
                holder.itemLayout.setBackgroundResource(R.drawable.rect_1);
            else
                holder.itemLayout.setBackgroundResource(0);
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int selected = attributes.get("font");
                    if (selected == position)
                        return;
                    else {
                        // Applies the typeface, then stores its index. Writing the same map object
                        // back into the list leaves the list unchanged.
                        selectedText.setTypeface(Typeface.createFromFile(fontPaths.get(position)));
                        attributes.put("font", position);
                        textAttributes.set(selectedText.getId(), attributes);
                        notifyDataSetChanged();
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return fontPaths.size();
        }

        class FontHolder extends RecyclerView.ViewHolder {
            LinearLayout itemLayout;
            TextView fontText;

            FontHolder(@NonNull View view) {
                super(view);
                itemLayout = view.findViewById(R.id.llMain);
                fontText = view.findViewById(R.id.txtFont);
            }
        }
    }

    /**
     * Sticker thumbnails with no selection state. Each tap adds a new sticker, so tapping the same
     * item twice places two copies.
     */
    private class StickerAdapter extends RecyclerView.Adapter<StickerAdapter.StickerHolder> {
        @Override
        public StickerHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_frame, null);
            return new StickerHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull StickerHolder holder, final int position) {
            Glide.with(EditorPage.this).load(Uri.parse("file://" + stickerPaths.get(position))).into(holder.imageView);
            holder.borderLayout.setBackgroundResource(R.drawable.rect_5);
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Decoded with sampling toward 150x150 to keep sticker memory small. A
                        // failure to decode is printed and adds nothing.
                        Bitmap bitmap = ImageUtils.decodeSampledBitmap(new File(stickerPaths.get(position)), 150, 150);
                        BitmapDrawable drawable = new BitmapDrawable(bitmap);
                        stickerView.addSticker(new StickerDrawable(drawable));
                        stickerView.refresh();
                        // Handles are set again after every add, as the sticker selection listener
                        // also does.
                        stickerView.setIcons(stickerIcons);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return stickerPaths.size();
        }

        class StickerHolder extends RecyclerView.ViewHolder {
            LinearLayout itemLayout;
            LinearLayout borderLayout;
            ImageView imageView;

            StickerHolder(@NonNull View view) {
                super(view);
                itemLayout = view.findViewById(R.id.llMain);
                borderLayout = view.findViewById(R.id.llBorder);
                imageView = view.findViewById(R.id.imgFrame);
                int width = (int) (ImageUtils.getDensityScale(EditorPage.this) * 40);
                int padding = (int) (ImageUtils.getDensityScale(EditorPage.this) * 5);
                imageView.setLayoutParams(new LinearLayout.LayoutParams(width, width));
                borderLayout.setPadding(padding, padding, padding, padding);
            }
        }
    }

    /**
     * Ends editing on every text sticker and hides the text panel. Any text left empty gets the
     * placeholder string, which removeEmptyTexts later matches exactly to drop such texts before
     * saving.
     */
    public void deselectTexts() {
        for (int i = 0; i < editorFrame.getChildCount(); i++) {
            if (editorFrame.getChildAt(i) instanceof TextStickerView) {
                // Hides the keyboard once for each text found while one is showing, so a typed
                // edit is closed before editing finishes.
                View view2 = getCurrentFocus();
                if (view2 != null) {
                    InputMethodManager inputManager = (InputMethodManager)
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(view2.getWindowToken(), 0);
                }
                // Finds the sticker again by the child's id. Text ids are textAttributes indices
                // starting at 0.
                TextStickerView textSticker = (TextStickerView) findViewById(editorFrame.getChildAt(i).getId());
                textSticker.finishEditing();
                if (textSticker.textView.getText().toString().isEmpty()) {
                    textSticker.setstring("Double Tap To Edit Text");
                }
            }
        }
        // Hidden even when the frame holds no text views.
        addTextLayout.setVisibility(View.GONE);
        addTextButton.setImageResource(R.drawable.img_suit_opt9_unpresed);
    }

    /**
     * Mirrors left to right. Bitmap.createBitmap places the scaled result inside its own bounds,
     * so the output keeps the source width and height, and filtering is off.
     */
    public Bitmap flipHorizontal(Bitmap src) {
        Matrix matrix = new Matrix();
        matrix.preScale(-1, 1);
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, false);
    }

    /**
     * Requests a new interstitial on every resume. On failure the field becomes null, so
     * showInterstitialAd does nothing until a later load succeeds.
     */
    void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this, getString(R.string.full_id), adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError ad) {
                interstitialAd = null;
            }

            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd1) {
                interstitialAd = interstitialAd1;
            }
        });
    }

    /**
     * Removes every text still showing the placeholder, so it is left out of the saved image.
     * After each removal the method calls itself again and restarts the scan, because the child
     * indices after the removed view have shifted.
     */
    public void removeEmptyTexts() {
        for (int i = 0; i < editorFrame.getChildCount(); i++) {
            if (editorFrame.getChildAt(i) instanceof TextStickerView) {
                TextStickerView textSticker = (TextStickerView) findViewById(editorFrame.getChildAt(i).getId());
                if (textSticker.textView.getText().toString().equals("Double Tap To Edit Text")) {
                    editorFrame.removeView(textSticker);
                    removeEmptyTexts();
                }
            }
        }
    }

    /**
     * Only results with RESULT_OK are handled. Crop (101) and erase (102) return their bitmap
     * through a static field on the page that produced it. A gallery pick (103) is turned into a
     * file path and sent on to the crop page, whose result then comes back as 101.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 101) {
                // The cropped bitmap becomes the new photo, and the edit view shows it in place.
                photoBitmap = CropPage.photoBitmap;
                editView.setBitmap(photoBitmap);
            } else if (requestCode == 102) {
                photoBitmap = EraserPage.eraserBitmap;
                editView.setBitmap(photoBitmap);
            } else if (requestCode == 103) {
                isCropping = false;
                // The picked image's URI. getImagePath is tried first, and getImagePathStrict is
                // tried only if that throws.
                Uri originalUri = data.getData();
                String imagePath = null;
                try {
                    imagePath = getImagePath(getApplicationContext(), originalUri);
                } catch (Exception ex) {
                    try {
                        imagePath = getImagePathStrict(getApplicationContext(), originalUri);
                    } catch (Exception ee) {
                        Toast.makeText(getApplicationContext(), "Load Image failed. Try again", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                // This path goes through the "photo" extra instead of the static bitmap, and the
                // crop page still returns under 101.
                Intent intent = new Intent(EditorPage.this, CropPage.class);
                intent.putExtra("photo", imagePath);
                startActivityForResult(intent, 101);
            }
        }
    }

    /**
     * Closes at most one panel per call, checked in a fixed order from camera through text. Only
     * when none is open does it ask before leaving without saving. onClickEditor and the text
     * listener rely on this to close another panel before opening their own.
     */
    @Override
    public void onBackPressed() {
        // Leaving camera mode hides the preview and restores the bottom bar and the apply button.
        if (cameraLayout.getVisibility() == View.VISIBLE) {
            cameraView.setVisibility(View.GONE);
            cameraLayout.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.VISIBLE);
            applyButton.setVisibility(View.VISIBLE);
            titleText.setText("Editor");
        } else if (frameLayout.getVisibility() == View.VISIBLE) {
            frameSelectButton.setImageResource(R.drawable.img_suit_opt1_unpresed);
            frameLayout.setVisibility(View.GONE);
        } else if (backgroundLayout.getVisibility() == View.VISIBLE) {
            backgroundButton.setImageResource(R.drawable.img_suit_opt4_unpresed);
            backgroundLayout.setVisibility(View.GONE);
        } else if (bgColorLayout.getVisibility() == View.VISIBLE) {
            bgColorButton.setImageResource(R.drawable.img_suit_opt5_unpresed);
            bgColorLayout.setVisibility(View.GONE);
        } else if (eraseLayout.getVisibility() == View.VISIBLE) {
            // Leaving erase mode hides undo and redo and brings the apply and lock buttons back.
            undoButton.setVisibility(View.GONE);
            redoButton.setVisibility(View.GONE);
            applyButton.setVisibility(View.VISIBLE);
            lockButton.setVisibility(View.VISIBLE);
            titleText.setText("Editor");
            eraseLayout.setVisibility(View.GONE);
        } else if (stickerLayout.getVisibility() == View.VISIBLE) {
            stickerButton.setImageResource(R.drawable.img_suit_opt8_unpresed);
            stickerLayout.setVisibility(View.GONE);
        } else if (addTextLayout.getVisibility() == View.VISIBLE) {
            // deselectTexts also hides this panel and resets the button image, so the next two
            // lines repeat that.
            deselectTexts();
            addTextLayout.setVisibility(View.GONE);
            addTextButton.setImageResource(R.drawable.img_suit_opt9_unpresed);
        } else {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setMessage("Do you want to exit the editor screen without saving image?");
            alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Calls the default back handling, which closes this activity.
                    EditorPage.super.onBackPressed();
                }
            });
            alert.show();
        }
    }

    /**
     * Saves the composed editor frame as a PNG and opens it in HalfViewPage. The capture happens
     * on the UI thread in onPreExecute and the file is written in doInBackground. After a short ad
     * notice the viewer starts and this activity finishes.
     */
    @SuppressLint("StaticFieldLeak")
    public void onClickApply(View v) {
        if (v.getId() == applyButton.getId()) {
            new AsyncTask<Void, Void, File>() {
                ProgressDialog dialog;
                Bitmap bitmap;

                @Override
                protected File doInBackground(Void... params) {
                    // The file name uses the current time in milliseconds, for example
                    // "PIC-1700000000000.png", inside a folder named after the app.
                    File file = fileStorage.getOutputFile(getResources().getString(R.string.app_name), "PIC-" + System.currentTimeMillis() + ".png");
                    savedPath = file.getAbsolutePath();
                    try {
                        file.createNewFile();
                        try (FileOutputStream fos = new FileOutputStream(file)) {
                            // PNG is lossless, so the quality value of 50 has no effect on the
                            // output.
                            bitmap.compress(Bitmap.CompressFormat.PNG, 50, fos);
                            fos.flush();
                        }
                        // Asks the media scanner to index the new file so it shows in gallery
                        // apps.
                        MediaScannerConnection.scanFile(EditorPage.this, new String[]{file.getAbsolutePath()}, new String[]{"image/*"}, null);
                        return file;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(final File result) {
                    dialog.dismiss();
                    if (result != null) {
                        final ProgressDialog dialog2 = new ProgressDialog(EditorPage.this);
                        dialog2.setMessage("Showing ads...");
                        dialog2.setCancelable(false);
                        dialog2.show();
                        // After a one second notice, the viewer opens with the saved path and the
                        // isFromEditor flag. A loaded ad is shown, and finish() closes this
                        // editor.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                dialog2.dismiss();
                                Intent intent = new Intent(EditorPage.this, HalfViewPage.class);
                                intent.putExtra("path", result.getPath());
                                intent.putExtra("isFromEditor", true);
                                startActivity(intent);
                                showInterstitialAd();
                                finish();
                            }
                        }, 1000);
                    } else
                        Toast.makeText(EditorPage.this, "Try again", Toast.LENGTH_SHORT).show();
                }

                @Override
                protected void onPreExecute() {
                    dialog = new ProgressDialog(EditorPage.this);
                    dialog.setMessage("Please wait");
                    dialog.setCancelable(false);
                    dialog.show();
                    // Placeholder texts are removed and all selections cleared before the capture,
                    // so neither the placeholders nor the handles appear in the saved image.
                    removeEmptyTexts();
                    deselectTexts();
                    stickerView.deselectAll();
                    // Captured on the UI thread because it draws views. The background step only
                    // compresses this bitmap.
                    bitmap = ImageUtils.captureView(editorFrame);
                }
            }.execute();
        }
    }

    /**
     * Handles every editor button. Each panel button first closes any other open panel with
     * onBackPressed, then toggles its own panel. All buttons except add text first clear text and
     * sticker selection.
     */
    public void onClickEditor(View v) {
        if (v.getId() != R.id.imgAddText) {
            deselectTexts();
            stickerView.deselectAll();
        }
        switch (v.getId()) {
            case R.id.imgErase:
                // The erase panel never opens from here. This button sends the current bitmap to
                // EraserPage through its static field, and the result returns as 102.
                if (frameLayout.getVisibility() == View.VISIBLE || backgroundLayout.getVisibility() == View.VISIBLE || bgColorLayout.getVisibility() == View.VISIBLE || stickerLayout.getVisibility() == View.VISIBLE || addTextLayout.getVisibility() == View.VISIBLE)
                    onBackPressed();
                if (eraseLayout.getVisibility() == View.VISIBLE) {
                    onBackPressed();
                } else {
                    EraserPage.eraserBitmap = editView.bitmap;
                    startActivityForResult(new Intent(EditorPage.this, EraserPage.class), 102);
                }
                break;
            case R.id.imgCrop:
                if (frameLayout.getVisibility() == View.VISIBLE || backgroundLayout.getVisibility() == View.VISIBLE || bgColorLayout.getVisibility() == View.VISIBLE || eraseLayout.getVisibility() == View.VISIBLE || stickerLayout.getVisibility() == View.VISIBLE || addTextLayout.getVisibility() == View.VISIBLE)
                    onBackPressed();
                // The current edit view bitmap goes to the crop page through its static field. The
                // page starts after a 1.5 second notice, with an ad shown as it opens.
                CropPage.photoBitmap = editView.bitmap;
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage("Showing ads...");
                dialog.setCancelable(false);
                dialog.show();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        isCropping = true;
                        startActivityForResult(new Intent(EditorPage.this, CropPage.class), 101);
                        showInterstitialAd();
                    }
                }, 1500);
                break;
            case R.id.imgBg:
                if (frameLayout.getVisibility() == View.VISIBLE || bgColorLayout.getVisibility() == View.VISIBLE || eraseLayout.getVisibility() == View.VISIBLE || stickerLayout.getVisibility() == View.VISIBLE || addTextLayout.getVisibility() == View.VISIBLE)
                    onBackPressed();
                if (backgroundLayout.getVisibility() == View.VISIBLE) {
                    onBackPressed();
                } else {
                    backgroundButton.setImageResource(R.drawable.img_suit_opt4_presed);
                    backgroundLayout.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.imgFlip:
                // Switch between front and back camera
                cameraView.setFacing(cameraView.getFacing() != CameraView.FACING_FRONT ? CameraView.FACING_FRONT : CameraView.FACING_BACK);
                break;
            case R.id.imgLockFrame:
                // The tag holds the lock state as "0" for locked and "1" for unlocked. Unlocking
                // wraps the deselecting listener in a TouchLockListener so the overlay can be
                // adjusted, and locking restores the plain listener.
                if (lockButton.getTag().toString().equals("0")) {
                    lockButton.setImageResource(R.drawable.img_unlock);
                    lockButton.setTag("1");
                    frameImage.setOnTouchListener(new TouchLockListener(createFrameTouchListener()));
                    Toast.makeText(this, "Suit unlock, now you can adjust suit", Toast.LENGTH_SHORT).show();
                } else {
                    lockButton.setImageResource(R.drawable.img_lock);
                    lockButton.setTag("0");
                    frameImage.setOnTouchListener(createFrameTouchListener());
                    Toast.makeText(this, "Suit lock", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.imgFrameSelect:
                if (backgroundLayout.getVisibility() == View.VISIBLE || bgColorLayout.getVisibility() == View.VISIBLE || eraseLayout.getVisibility() == View.VISIBLE || addTextLayout.getVisibility() == View.VISIBLE || stickerLayout.getVisibility() == View.VISIBLE)
                    onBackPressed();
                if (frameLayout.getVisibility() == View.VISIBLE) {
                    onBackPressed();
                } else {
                    frameSelectButton.setImageResource(R.drawable.img_suit_opt1_presed);
                    frameLayout.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.imgPrv:
                onBackPressed();
                break;
            case R.id.imgUd:
                editView.undo();
                break;
            case R.id.imgRd:
                editView.redo();
                break;
            case R.id.imgCapture:
                // The picture arrives later through the camera callback and then goes through
                // processCapturedPhoto.
                cameraView.takePicture();
                break;
            case R.id.imgCamera:
                if (frameLayout.getVisibility() == View.VISIBLE || backgroundLayout.getVisibility() == View.VISIBLE || bgColorLayout.getVisibility() == View.VISIBLE || eraseLayout.getVisibility() == View.VISIBLE || stickerLayout.getVisibility() == View.VISIBLE || addTextLayout.getVisibility() == View.VISIBLE)
                    onBackPressed();
                if (cameraLayout.getVisibility() == View.VISIBLE) {
                    onBackPressed();
                } else {
                    // Camera mode shows the preview and hides the bottom bar and the apply button
                    // until a capture or back press restores them.
                    cameraView.setVisibility(View.VISIBLE);
                    bottomLayout.setVisibility(View.GONE);
                    cameraLayout.setVisibility(View.VISIBLE);
                    applyButton.setVisibility(View.GONE);
                    stickerView.deselectAll();
                    titleText.setText("Capture Photo");
                }
                break;
            case R.id.imgBgColor:
                if (frameLayout.getVisibility() == View.VISIBLE || backgroundLayout.getVisibility() == View.VISIBLE || eraseLayout.getVisibility() == View.VISIBLE || stickerLayout.getVisibility() == View.VISIBLE || addTextLayout.getVisibility() == View.VISIBLE)
                    onBackPressed();
                if (bgColorLayout.getVisibility() == View.VISIBLE) {
                    onBackPressed();
                } else {
                    bgColorButton.setImageResource(R.drawable.img_suit_opt5_presed);
                    bgColorLayout.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.imgGallery:
                if (frameLayout.getVisibility() == View.VISIBLE || backgroundLayout.getVisibility() == View.VISIBLE || bgColorLayout.getVisibility() == View.VISIBLE || eraseLayout.getVisibility() == View.VISIBLE || stickerLayout.getVisibility() == View.VISIBLE || addTextLayout.getVisibility() == View.VISIBLE)
                    onBackPressed();
                // Opens a system image picker; its result comes back under request code 103.
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                startActivityForResult(intent, 103);
                break;
            case R.id.imgSticker:
                if (frameLayout.getVisibility() == View.VISIBLE || backgroundLayout.getVisibility() == View.VISIBLE || bgColorLayout.getVisibility() == View.VISIBLE || eraseLayout.getVisibility() == View.VISIBLE || addTextLayout.getVisibility() == View.VISIBLE)
                    onBackPressed();
                if (stickerLayout.getVisibility() == View.VISIBLE) {
                    onBackPressed();
                } else {
                    stickerButton.setImageResource(R.drawable.img_suit_opt8_presed);
                    stickerLayout.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.imgAddText:
                if (frameLayout.getVisibility() == View.VISIBLE || backgroundLayout.getVisibility() == View.VISIBLE || bgColorLayout.getVisibility() == View.VISIBLE || eraseLayout.getVisibility() == View.VISIBLE || stickerLayout.getVisibility() == View.VISIBLE)
                    onBackPressed();
                if (addTextLayout.getVisibility() == View.VISIBLE) {
                    onBackPressed();
                } else {
                    showAddTextDialog();
                }
                break;
            case R.id.btnEr:
                // Switches the edit view into erase mode, then recomputes its inverted matrix from
                // the current matrix when isInverted reports true.
                editView.setEraseMode();
                if (editView.isInverted()) {
                    editView.matrix.invert(editView.invertedMatrix);
                }
                break;
            case R.id.btnRepair:
                // Same as erase, but switches to repair mode.
                editView.setRepairMode();
                if (editView.isInverted()) {
                    editView.matrix.invert(editView.invertedMatrix);
                }
                break;
        }
    }

    /**
     * Binds the views, sizes the suit overlay, builds the edit view from the static photo and
     * wires every listener. It then fills the frame, sticker, font and background lists. The
     * camera preview starts hidden.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_editor);
        fileStorage = new FileStorage(this);
        // A temporary camera file left by SuitFragment is deleted, if its path is set and the file
        // exists.
        if (SuitFragment.cameraPhotoPath != null) {
            File cached = new File(String.valueOf(SuitFragment.cameraPhotoPath));
            if (cached.exists())
                cached.delete();
        }
        titleText = findViewById(R.id.txtHead);
        applyButton = findViewById(R.id.imgApply);
        undoButton = findViewById(R.id.imgUd);
        redoButton = findViewById(R.id.imgRd);
        topLayout = findViewById(R.id.llTop);
        editorFrame = findViewById(R.id.flEditor);
        stickerView = findViewById(R.id.myStickerView);
        cameraView = findViewById(R.id.cameraView);
        backgroundContainer = findViewById(R.id.imgBg1);
        backgroundImage = findViewById(R.id.imgBg2);
        frameImage = findViewById(R.id.imgFrame);
        lockButton = findViewById(R.id.imgLockFrame);
        bottomLayout = findViewById(R.id.llBottom);
        frameSelectButton = findViewById(R.id.imgFrameSelect);
        backgroundButton = findViewById(R.id.imgBg);
        bgColorButton = findViewById(R.id.imgBgColor);
        stickerButton = findViewById(R.id.imgSticker);
        addTextButton = findViewById(R.id.imgAddText);
        cameraLayout = findViewById(R.id.llCamera);
        frameLayout = findViewById(R.id.llFrame);
        frameRecycler = findViewById(R.id.rcFrame);
        backgroundLayout = findViewById(R.id.llBackground);
        backgroundRecycler = findViewById(R.id.rcBackground);
        bgColorLayout = findViewById(R.id.llBackgroundColor);
        bgColorPicker = findViewById(R.id.backgroundColor);
        eraseLayout = findViewById(R.id.llErase);
        eraserSizeBar = findViewById(R.id.sbErSize);
        eraserOffsetBar = findViewById(R.id.sbErOffset);
        stickerLayout = findViewById(R.id.llSticker);
        stickerRecycler = findViewById(R.id.rcSticker);
        addTextLayout = findViewById(R.id.llAddText);
        fontRecycler = findViewById(R.id.rcAddTextFont);
        textColorPicker = findViewById(R.id.textColor);
        flipButton = findViewById(R.id.flipFloatBtn);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        // The overlay height is the smaller of half the screen height and width times 700/720. On
        // a 1080x2000 screen, 1000 beats 1050, so the overlay is 1080x1000 and sits at the bottom
        // centre.
        int frameHeight = screenHeight / 2;
        int height = screenWidth * 700 / 720;
        if (frameHeight > height)
            frameHeight = height;
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(screenWidth, frameHeight);
        frameParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        frameImage.setLayoutParams(frameParams);
        backgroundContainer.removeAllViews();
        // Built from the static photoBitmap, so that field must hold the photo before this
        // activity starts.
        editView = new PhotoEditView(this, photoBitmap, backgroundContainer);
        backgroundContainer.addView(editView);
        editView.setup();
        // Each bar gets its own listener instance, and both route by bar identity.
        eraserSizeBar.setOnSeekBarChangeListener(createEraserSeekListener());
        eraserOffsetBar.setOnSeekBarChangeListener(createEraserSeekListener());
        frameImage.setOnTouchListener(createFrameTouchListener());
        cameraView.setOnTouchListener(createFrameTouchListener());
        cameraView.addCallback(createCameraListener());
        cameraView.setVisibility(View.GONE);
        titleText.setText("Editor");
        topLayout.setBackground(ThemeUtils.createBackground());
        // Choosing a colour clears the background picture, sets the tag to "-1" so no thumbnail is
        // highlighted and scrolls the list back to the start. bgAdapter is only used later, when
        // the colour changes, after setupBackgroundList has created it.
        bgColorPicker.setOnColorChangedListener(new CustomHorizontalSlideColorPicker.ColorChangeListener() {
            @Override
            public void onColorChanged(String color) {
                bgColor = Integer.parseInt(color);
                backgroundImage.setBackgroundColor(bgColor);
                backgroundImage.setImageBitmap(null);
                backgroundRecycler.setTag("-1");
                backgroundRecycler.scrollToPosition(0);
                bgAdapter.notifyDataSetChanged();
            }
        });
        // The frame list must come before the stickers and fonts, and the background list after
        // them. All three read views bound above.
        setupFrameList();
        setupStickersAndFonts();
        setupBackgroundList();
        flipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips the photo held in photoBitmap, stores the result back there and shows it
                // in the edit view.
                Bitmap bitmap = flipHorizontal(photoBitmap);
                photoBitmap = bitmap;
                editView.setBitmap(bitmap);
            }
        });

    }

    @Override
    protected void onPause() {
        super.onPause();
        // The camera stops whenever the screen is paused and restarts in onResume, even while its
        // panel is hidden.
        cameraView.stop();
    }

    @Override
    protected void onResume() {
        // An ad load is requested before the activity resumes, so a fresh ad may be ready for the
        // next crop or save.
        loadInterstitialAd();
        super.onResume();
        cameraView.start();
    }

    /**
     * Shows the ad only if one has loaded. Its callback clears the field when the ad is dismissed,
     * so each loaded ad is shown at most once.
     */
    void showInterstitialAd() {
        if (interstitialAd != null) {
            interstitialAd.show(this);
            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    interstitialAd = null;
                }

                @Override
                public void onAdShowedFullScreenContent() {
                }

                @Override
                public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                }
            });
        }
    }

    /**
     * Rotates about the origin. Bitmap.createBitmap fits the rotated bitmap to its new bounds, so
     * at 90 degrees a 1200x1600 source becomes 1600x1200. Filtering is on to smooth the resampled
     * pixels.
     */
    public Bitmap rotateBitmap(Bitmap src, float degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
    }
}
