/*
 * Lets the user cut a subject out of a photo, either by drawing a freehand outline or by automatic
 * background removal, and then passes the cut-out to EraserPage or returns it to the caller. The
 * photo arrives in the static photoBitmap or as a file path in the "photo" extra. Once loaded,
 * setupEditor sizes the layout to it and, 100 ms later, setupViews rebuilds the drawing overlay. A
 * freehand crop masks a capture of the layout with the paths in CropState and trims it to the
 * bounds kept there. Auto crop runs an on-device segmentation analyzer first and uploads a cached
 * PNG over OkHttp when analysis fails or the foreground is 50 pixels or less in either dimension;
 * the result is cached in autoCropBitmap.
 */
package com.mitero.armyman.page;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.mitero.armyman.R;
import com.mitero.armyman.crop.CropDrawView;
import com.mitero.armyman.crop.CropState;
import com.mitero.armyman.pack.ExifUtils;
import com.mitero.armyman.pack.ImageUtils;
import com.huawei.hms.mlsdk.MLAnalyzerFactory;
import com.huawei.hms.mlsdk.common.MLFrame;
import com.huawei.hms.mlsdk.imgseg.MLImageSegmentation;
import com.huawei.hms.mlsdk.imgseg.MLImageSegmentationAnalyzer;
import com.huawei.hms.mlsdk.imgseg.MLImageSegmentationSetting;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

public class CropPage extends AppCompatActivity {
    /**
     * Shared with other pages: it holds the photo being cropped on entry and is replaced by the
     * crop result before EraserPage is opened.
     */
    public static Bitmap photoBitmap;
    /**
     * Static mode flag, true while auto crop is selected; the apply and rotate handlers branch on
     * it.
     */
    public static boolean isAutoCrop;
    /**
     * Created in SegmentationTask.onPreExecute and dismissed by whichever auto-crop branch
     * finishes, including AutoCropTask, which is only started after this dialog exists.
     */
    private ProgressDialog progressDialog;

    /**
     * Shown by AutoCropTask when the server fallback returns nothing while a connection is
     * present; tapping the close icon or cancelling dismisses it.
     */
    private void showNetworkErrorDialog() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background leaves only the layout's own shape visible above the
        // dimmed screen.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_autocropalert);
        ImageView close = dialog.findViewById(R.id.btn_close);
        TextView title = dialog.findViewById(R.id.inst_text);
        title.setText("Your network connection is poor, please try with better network connection to crop photo.");
        close.setOnClickListener(v -> dialog.dismiss());
        // A dim amount of 0.7 darkens the activity behind the dialog to 30 percent brightness.
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.dimAmount = 0.7f;
        dialog.getWindow().setAttributes(params);
        dialog.show();
    }

    /**
     * Wraps another request body and passes its length, type and bytes through unchanged, routing
     * the bytes through a CountingSink.
     */
    public class ProgressRequestBody extends RequestBody {
        protected RequestBody delegate;

        public ProgressRequestBody(RequestBody delegate) {
            this.delegate = delegate;
        }

        /**
         * An IOException from the wrapped body becomes -1, which OkHttp treats as an unknown
         * length.
         */
        @Override
        public long contentLength() {
            try {
                return this.delegate.contentLength();
            } catch (IOException e) {
                e.printStackTrace();
                return -1;
            }
        }

        @Override
        public MediaType contentType() {
            return this.delegate.contentType();
        }

        /**
         * The wrapped body writes into a buffer over the counting sink, so every byte it produces
         * passes through CountingSink.write on the way to the real sink.
         */
        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            BufferedSink buffer = Okio.buffer(new CountingSink(sink));
            this.delegate.writeTo(buffer);
            // The buffered sink holds bytes until flushed, so without this flush the final part of
            // the body would stay in the buffer.
            buffer.flush();
        }

        /**
         * Keeps a running total of bytes forwarded to the underlying sink.
         */
        protected final class CountingSink extends ForwardingSink {
            private long bytesWritten = 0;

            public CountingSink(Sink sink) {
                super(sink);
            }

            /**
             * The total only grows after the forwarded write returns, so bytes from a write that
             * throws are not counted.
             */
            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                super.write(source, byteCount);
                this.bytesWritten += byteCount;
            }
        }
    }

    RelativeLayout homeLayout;
    ImageView zoomView;
    ImageView photoView;
    ImageView backButton;
    ImageView rotateButton;
    ImageView applyButton;
    ImageView autoCropButton;
    ImageView freehandButton;
    ImageView homeImage;
    ImageView cropFloatButton;
    Drawable photoDrawable;
    LinearLayout localLinearLayout;
    CropDrawView cropView;
    boolean autoCropRunning = false;
    /**
     * Caches the latest auto-crop result, so later auto-crop clicks and the hint dialog show it
     * instead of running segmentation again. Apply copies it for EraserPage.
     */
    Bitmap autoCropBitmap = null;
    /**
     * Set from the "isMain" extra; when true, a freehand crop always opens EraserPage with
     * FINISH_PAGE_ERASER.
     */
    boolean fromMain = false;

    /**
     * Each call to setupEditor or to the rotate handler multiplies scaleMatrix by another 0.8 in
     * both axes.
     */
    private float scaleFactor = 0.8f;
    private Matrix scaleMatrix = new Matrix();
    int viewHeight = 0;
    int viewWidth = 0;
    int bitmapHeight;
    int bitmapWidth;
    int screenHeight;
    int screenWidth;
    /**
     * Request codes for EraserPage; onActivityResult treats both the same way and ignores any
     * other code.
     */
    private final static int FINISH_PAGE = 303;
    private final static int FINISH_PAGE_ERASER = 101;

    /**
     * Used to skip auto-crop clicks that come less than 1000 ms after the previous one.
     */
    private long lastClickTime = 0;
    private boolean isClickableAfterDelay = false;
    /**
     * Written by both the segmentation path and the server fallback.
     */
    Bitmap resultBitmap;
    /**
     * The cached PNG from saveToCache that the server fallback uploads; it stays null if saving
     * failed before the fallback started.
     */
    File photoFile;
    MLImageSegmentationAnalyzer analyzer;
    int availableHeight;   // actual screen height available to drawing
    int availableWidth;   //actual screen width available to drawing

    /**
     * Server fallback for auto crop: uploads photoFile on a background thread and shows the
     * returned image.
     */
    public class AutoCropTask extends AsyncTask<Void, Void, Bitmap> {

        /**
         * Any exception, including the RuntimeException that requestAutoCrop throws when photoFile
         * is null, ends as a null result.
         */
        @Override
        protected Bitmap doInBackground(Void... params) {
            try {
                CropPage.this.resultBitmap = CropPage.this.requestAutoCrop(CropPage.this.photoFile);
                return CropPage.this.resultBitmap;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * A null result shows a failure toast and the network dialog when a connection exists, or
         * a "turn on internet" toast when not. A bitmap is shown and cached. The progress dialog
         * is closed in both cases.
         */
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            if (bitmap == null) {
                if (CropPage.this.isNetworkConnected()) {
                    Toast.makeText(CropPage.this, "Failed to auto crop photo", Toast.LENGTH_SHORT).show();
                    CropPage.this.showNetworkErrorDialog();
                } else {
                    Toast.makeText(CropPage.this, "Turn on internet to auto crop photo", Toast.LENGTH_SHORT).show();
                }
            } else {
                CropPage.this.homeImage.setImageBitmap(bitmap);
                CropPage.this.autoCropBitmap = bitmap;
            }
            CropPage.this.progressDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CropPage.this.autoCropRunning = false;
        }
    }



    /**
     * Shows a blocking progress dialog and then tries on-device segmentation of the current photo.
     * It reuses a cached result when there is one.
     */
    class SegmentationTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            // The connection check decides whether any analysis starts at all.
            if (isNetworkConnected())
            {
                // With a cached result, no new analysis runs.
                if (autoCropBitmap == null) {
                    try {
                        // The photo is saved as PNG and decoded back, so the analyzer and the
                        // server fallback work from the same file.
                        photoFile = saveToCache(CropPage.photoBitmap);
                        Bitmap newImage = BitmapFactory.decodeFile(photoFile.getAbsolutePath());
                        MLImageSegmentationSetting setting = new MLImageSegmentationSetting.Factory()
                                .setExact(true)
                                .setAnalyzerType(0)
                                .setScene(2)
                                .create();
                        analyzer = MLAnalyzerFactory.getInstance().getImageSegmentationAnalyzer(setting);
                        MLFrame mlFrame = new MLFrame.Creator().setBitmap(newImage).create();
                        // The analysis finishes asynchronously, so the dialog stays open until
                        // handleSegmentation or the fallback task closes it. A failed analysis
                        // goes to the fallback.
                        analyzer.asyncAnalyseFrame(mlFrame).addOnSuccessListener(mlImageSegmentation -> {
                            handleSegmentation(mlImageSegmentation);
                        }).addOnFailureListener(e -> runOnUiThread(() -> new AutoCropTask().execute()));

                    } catch (Exception ex) {
                        ex.printStackTrace();
                        // Errors while saving, decoding or setting up the analyzer also go to the
                        // server fallback.
                        runOnUiThread(() -> new AutoCropTask().execute());
                    }
                } else {
                    progressDialog.dismiss();
                    homeImage.setImageBitmap(autoCropBitmap);
                }
            } else {
                // no analysis runs without a connection, so close the dialog here
                progressDialog.dismiss();
            }
            return null;
        }

        /**
         * The dialog is not cancelable, so the user waits until one of the branches dismisses it.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(CropPage.this);
            progressDialog.setMessage("Removing background....");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        /**
         * Takes the analyzer's result. A null result only closes the dialog and leaves the image
         * unchanged.
         */
        private void handleSegmentation(MLImageSegmentation mlImageSegmentation) {
            if (mlImageSegmentation == null) {
                progressDialog.dismiss();
                return;
            }

            CropPage.this.resultBitmap = mlImageSegmentation.getForeground();


            // The dialog, the image view and the start of a new AsyncTask all need the UI thread,
            // so the rest is posted there.
            CropPage.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Bitmap copy = ImageUtils.copyBitmap(resultBitmap);
                        int width = copy.getWidth();
                        int height = copy.getHeight();

                        // The foreground must be wider and taller than 50 pixels to be accepted.
                        // For example, 40 x 300 fails on width and goes to the server fallback;
                        // 300 x 400 is shown and cached.
                        if (width > 50 && height > 50) {
                            progressDialog.dismiss();
                            autoCropBitmap = resultBitmap;
                            homeImage.setImageBitmap(autoCropBitmap);
                            progressDialog.dismiss();
                        } else {
                            new AutoCropTask().execute();
                        }
                    } catch (Exception e) {
                        // Any exception while copying or measuring the foreground also falls back
                        // to the server upload.
                        new AutoCropTask().execute();
                    }
                }
            });
        }
    }

    /**
     * Prepares the freehand editor for the current photoBitmap and resets the crop bounds. It is
     * called on start, on the freehand button and when EraserPage returns without a result.
     */
    private void setupEditor() {
        // resize the image to fit the available screen area
        CropPage.photoBitmap = ImageUtils.fitToScreen(CropPage.photoBitmap, availableWidth, availableHeight);

        this.homeImage.setImageBitmap(CropPage.photoBitmap);
        this.bitmapHeight = CropPage.photoBitmap.getHeight();
        this.bitmapWidth = CropPage.photoBitmap.getWidth();
        // The layout is sized to the bitmap exactly, so captureView, which uses bitmapWidth x
        // bitmapHeight, captures the whole layout.
        this.homeLayout.setLayoutParams(new LinearLayout.LayoutParams(this.bitmapWidth, this.bitmapHeight));
        this.scaleMatrix.postScale(this.scaleFactor, this.scaleFactor);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // All-zero bounds give right minus left = 0, so apply refuses to crop until new bounds are
        // set.
        CropState.left = 0;
        CropState.top = 0;
        CropState.right = 0;
        CropState.bottom = 0;
        new RestartHandler(this);
        // The 100 ms delay gives the layout pass a chance to apply the new size before setupViews
        // reads the measured size of homeImage.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                onPhotoReady();
            }
        }, 100);
    }

    /**
     * Performs the freehand crop. It captures the layout, keeps only the pixels inside the paths
     * in CropState, trims the result to the bounds and routes it by caller.
     */
    @SuppressLint("StaticFieldLeak")
    private void applyCrop() {
        new AsyncTask<Void, Void, Void>() {
            final Matrix matrix = new Matrix();
            ProgressDialog dialog;
            Bitmap croppedBitmap;

            @Override
            protected Void doInBackground(Void... params) {
                // The capture is the size of the layout, bitmapWidth x bitmapHeight, as set in
                // setupEditor.
                Bitmap captured = CropPage.this.captureView(CropPage.this.homeLayout);
                this.croppedBitmap = Bitmap.createBitmap(captured.getWidth(), captured.getHeight(), captured.getConfig());
                Canvas canvas = new Canvas(this.croppedBitmap);
                Paint paint = new Paint();
                paint.setAntiAlias(true);
                // The paths are filled with the default opaque paint onto the empty bitmap;
                // together they form the mask.
                for (Pair pair : CropState.paths) {
                    canvas.drawPath((Path) pair.first, paint);
                }
                // With SRC_IN, the captured image is kept only where the mask already has alpha.
                // Pixels outside every path stay fully transparent.
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                canvas.drawBitmap(captured, 0.0f, 0.0f, paint);
                this.matrix.postScale(1.0f, 1.0f);
                // The bounds are clamped to the bitmap. For a 400 x 800 capture with left -3, top
                // 10, right 420 and bottom 900, the values become 0, 10, 400 and 800. Apply then
                // cuts a 400 x 790 region starting at (0, 10).
                if (CropState.left < 0) {
                    CropState.left = 0;
                }
                if (CropState.top < 0) {
                    CropState.top = 0;
                }
                if (CropState.bottom > this.croppedBitmap.getHeight()) {
                    CropState.bottom = this.croppedBitmap.getHeight();
                }
                if (CropState.right > this.croppedBitmap.getWidth()) {
                    CropState.right = this.croppedBitmap.getWidth();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // Crops that are 5 pixels wide or less are rejected with a toast, as in the click
                // handler.
                if (CropState.right - CropState.left > 5) {
                    this.croppedBitmap = Bitmap.createBitmap(this.croppedBitmap, CropState.left, CropState.top, CropState.right - CropState.left, CropState.bottom - CropState.top, this.matrix, true);
                    CropState.cutBitmap = this.croppedBitmap;
                    CropState.croppedBitmap = this.croppedBitmap;
                    CropPage.this.homeLayout.removeView(CropPage.this.cropView);
                    CropPage.photoBitmap = CropState.croppedBitmap;
                    // Routing: when started from the main screen, EraserPage opens with
                    // FINISH_PAGE_ERASER. When EditorPage is cropping, the page clears that flag
                    // and returns RESULT_OK at once. Otherwise EraserPage opens with fromCropPage
                    // set and FINISH_PAGE.
                    if (CropPage.this.fromMain) {
                        EraserPage.eraserBitmap = CropPage.photoBitmap;
                        CropPage.this.startActivityForResult(new Intent(CropPage.this,EraserPage.class), FINISH_PAGE_ERASER);
                    } else if (EditorPage.isCropping) {
                        EditorPage.isCropping = false;
                        CropPage.this.setResult(Activity.RESULT_OK);
                        CropPage.this.finish();
                    } else {
                        EraserPage.fromCropPage = true;
                        EraserPage.eraserBitmap = CropPage.photoBitmap;
                        CropPage.this.startActivityForResult(new Intent(CropPage.this,EraserPage.class), FINISH_PAGE);
                    }
                } else {
                    Toast.makeText(CropPage.this, "Please crop image first", Toast.LENGTH_SHORT).show();
                }
                this.dialog.dismiss();
            }

            // Runs on the UI thread before doInBackground captures the layout. It shows a blocking
            // dialog and sets the draw view's shared paint color to transparent.
            @Override
            protected void onPreExecute() {
                this.dialog = new ProgressDialog(CropPage.this);
                this.dialog.setMessage("Please wait");
                this.dialog.setCancelable(false);
                this.dialog.show();
                CropDrawView.paint.setColor(Color.TRANSPARENT);
                CropPage.this.cropView.invalidate();
                super.onPreExecute();
            }
        }.execute();
    }

    /**
     * Returns true when any network reported as WIFI or MOBILE is connected. Connections of other
     * type names do not count. For example, a connected MOBILE entry alone gives true.
     */
    private boolean isNetworkConnected() {
        NetworkInfo[] networkInfos = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo();
        boolean wifiAvailable = false;
        boolean mobileAvailable = false;
        for (NetworkInfo networkInfo : networkInfos) {
            if (networkInfo.getTypeName().equalsIgnoreCase("WIFI") && networkInfo.isConnected()) {
                wifiAvailable = true;
            }
            if (networkInfo.getTypeName().equalsIgnoreCase("MOBILE") && networkInfo.isConnected()) {
                mobileAvailable = true;
            }
        }
        return wifiAvailable || mobileAvailable;
    }

    /**
     * Ok action of the auto-crop hint. It does the same as a direct auto-crop click: it removes
     * the freehand overlay, selects auto mode and runs segmentation, or shows the cached result.
     */
    private void onAutoCropHintOk(DialogInterface dialogInterface, int which) {
        if (this.cropView != null) {
            this.homeLayout.removeView(this.cropView);
        }
        isAutoCrop = true;
        this.autoCropButton.setImageResource(R.drawable.autocrop_unpresed);
        this.freehandButton.setImageResource(R.drawable.freehand_presed);

        if (autoCropBitmap == null) {
            new SegmentationTask().execute();
        } else {
            homeImage.setImageBitmap(autoCropBitmap);
        }
    }

    /**
     * Each hint is shown at most once per page, and only while its persistent counter in
     * ImageUtils is below 3.
     */
    boolean freehandHintShown=false;
    boolean autoCropHintShown=false;
    /**
     * setupViews flips this to true on its first call without attaching the overlay. Later calls
     * attach it, so drawing only becomes available after a second setupViews, such as the one from
     * the freehand button.
     */
    boolean initialized = false;
    /**
     * Builds one listener that tells the buttons apart by identity. onCreate creates a separate
     * instance for each button.
     */
    private View.OnClickListener createClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view == CropPage.this.backButton) {
                    CropPage.this.onBackPressed();
                } else if (view == CropPage.this.rotateButton) {
                    CropPage.this.rotateImage();
                } else if (view == CropPage.this.applyButton) {
                    // After apply, the next setupViews again builds the overlay without attaching
                    // it, and both mode icons return to their unselected images.
                    initialized=false;
                    CropPage.this.autoCropButton.setImageResource(R.drawable.autocrop_presed);
                    CropPage.this.freehandButton.setImageResource(R.drawable.freehand_presed);
                    // Freehand mode needs crop bounds more than 5 pixels wide. Auto mode needs a
                    // cached result; without one, apply does nothing beyond the icon reset.
                    if (!CropPage.isAutoCrop) {
                        if (CropState.right - CropState.left > 5) {
                            CropPage.this.applyCrop();

                        } else {
                            Toast.makeText(CropPage.this, "Please crop image first", Toast.LENGTH_SHORT).show();
                        }
                    } else if (CropPage.this.autoCropBitmap != null) {
                        CropPage.isAutoCrop = false;
                        EraserPage.eraserBitmap = ImageUtils.copyBitmap(CropPage.this.autoCropBitmap);
                        if (EditorPage.isCropping) {
                            EditorPage.isCropping = false;
                            CropPage.this.setResult(Activity.RESULT_OK);
                            CropPage.this.finish();
                        } else {
                            EraserPage.fromCropPage = true;
                            CropPage.this.startActivityForResult(new Intent(CropPage.this,EraserPage.class), FINISH_PAGE);
                        }
                    }
                } else if (view == CropPage.this.cropFloatButton) {
                    // Toggles the bottom option row between visible and gone.
                    if(CropPage.this.localLinearLayout.getVisibility() == LinearLayout.VISIBLE){
                        CropPage.this.localLinearLayout.setVisibility(LinearLayout.GONE);
                    }
                    else{
                        CropPage.this.localLinearLayout.setVisibility(LinearLayout.VISIBLE);
                    }
                } else if (view == CropPage.this.autoCropButton) {
                    // Once one click has been recorded, a click within 1000 ms of it is ignored.
                    // For example, clicks at 5000 ms and 5600 ms: the second returns early and
                    // lastClickTime stays 5000.
                    if (SystemClock.elapsedRealtime() - lastClickTime < 1000 && isClickableAfterDelay) {
                        return;
                    }
                    lastClickTime = SystemClock.elapsedRealtime();
                    isClickableAfterDelay = true;
                    // The first auto-crop click on this page, while the persistent counter is
                    // below 3, only shows the hint and raises the counter. The crop starts from
                    // the hint's Ok button.
                    if(!autoCropHintShown && ImageUtils.getAutoCropCount()<3)
                    {
                        ImageUtils.setAutoCropCount(ImageUtils.getAutoCropCount() + 1);
                        autoCropHintShown=true;
                        showAutoCropHint();
                    }
                    else {
                        // The freehand overlay is removed, so no drawing happens over the
                        // auto-crop result.
                        if (CropPage.this.cropView != null) {
                            CropPage.this.homeLayout.removeView(CropPage.this.cropView);
                        }
                        isAutoCrop = true;
                        CropPage.this.autoCropButton.setImageResource(R.drawable.autocrop_unpresed);
                        CropPage.this.freehandButton.setImageResource(R.drawable.freehand_presed);

                        if (autoCropBitmap == null) {
                            new SegmentationTask().execute();
                        } else {
                            homeImage.setImageBitmap(autoCropBitmap);
                        }
                    }
                } else if (view == CropPage.this.freehandButton){
                    // The freehand hint never blocks the switch; the mode changes whether or not
                    // the hint is shown.
                    if(!freehandHintShown)
                    {
                        freehandHintShown=true;
                        if(ImageUtils.getFreehandCount()<3)
                        {
                            ImageUtils.setFreehandCount(ImageUtils.getFreehandCount() + 1);
                            showFreehandHint();
                        }
                    }
                    CropPage.this.autoCropButton.setImageResource(R.drawable.autocrop_presed);
                    CropPage.this.freehandButton.setImageResource(R.drawable.freehand_unpresed);
                    isAutoCrop = false;
                    // setupEditor leads to setupViews 100 ms later, which attaches a new drawing
                    // overlay once initialized is true.
                    setupEditor();
                }
            }
        };
    }

    /**
     * Loads the photo from the file path in the "photo" extra on a background thread, then hands
     * it to setupEditor.
     */
    @SuppressLint("StaticFieldLeak")
    private void loadPhotoFromIntent() {
        new AsyncTask<Void, Void, Bitmap>() {
            ProgressDialog dialog = null;

            @Override
            protected Bitmap doInBackground(Void... params) {
                try {
                    Bitmap bitmap = BitmapFactory.decodeFile(CropPage.this.getIntent().getStringExtra("photo"));
                    // The image is rotated upright from its EXIF data and scaled to the available
                    // height before the fit in onPostExecute.
                    bitmap = ImageUtils.scaleToHeight(ExifUtils.correctOrientation(new File(CropPage.this.getIntent().getStringExtra("photo")),bitmap), CropPage.this.availableHeight);
                    return bitmap;
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                super.onPostExecute(bitmap);
                this.dialog.dismiss();
                if (bitmap != null) {
                    // A decoding or scaling failure gives null and only shows a toast. The editor
                    // is not set up.
                    CropPage.photoBitmap = ImageUtils.fitToScreen(bitmap, availableWidth, availableHeight);
                    CropPage.this.setupEditor();
                    return;
                }
                Toast.makeText(CropPage.this, "Try other image", Toast.LENGTH_SHORT).show();
            }

            @Override
            protected void onPreExecute() {
                // The progress dialog is skipped when the activity is already finishing.
                if (!CropPage.this.isFinishing()) {
                    this.dialog = new ProgressDialog(CropPage.this);
                    this.dialog.setMessage("Please wait");
                    this.dialog.setCancelable(false);
                    this.dialog.show();
                }
            }
        }.execute();
    }

    /**
     * Rotates the shown image by 90 degrees and resets the crop bounds, so an earlier outline
     * cannot be applied to the rotated image.
     */
    @SuppressLint("StaticFieldLeak")
    private void rotateImage() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                CropState.left = 0;
                CropState.top = 0;
                CropState.right = 0;
                CropState.bottom = 0;
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // In freehand mode, and in auto mode with no result yet, the photo is rotated. In
                // auto mode with a cached result, only that result is rotated and the photo is
                // left unchanged.
                if (!CropPage.isAutoCrop) {
                    CropPage.photoBitmap = ImageUtils.rotateBitmap(CropPage.photoBitmap, 90.0f);
                    CropPage.photoBitmap = ImageUtils.fitToScreen(CropPage.photoBitmap, availableWidth, availableHeight);
                    CropPage.this.homeImage.setImageBitmap(CropPage.photoBitmap);
                    CropPage.this.bitmapHeight = CropPage.photoBitmap.getHeight();
                    CropPage.this.bitmapWidth = CropPage.photoBitmap.getWidth();
                    CropPage.this.homeLayout.setLayoutParams(new LinearLayout.LayoutParams(CropPage.this.bitmapWidth, CropPage.this.bitmapHeight));
                    CropPage.this.scaleMatrix.postScale(CropPage.this.scaleFactor, CropPage.this.scaleFactor);
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    CropPage.this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                    CropPage.this.screenHeight = displayMetrics.heightPixels;
                    CropPage.this.screenWidth = displayMetrics.widthPixels;
                    CropState.left = 0;
                    CropState.top = 0;
                    CropState.right = 0;
                    CropState.bottom = 0;
                } else if (autoCropBitmap != null) {
                    CropPage.this.autoCropBitmap = ImageUtils.rotateBitmap(autoCropBitmap, 90.0f);
                    CropPage.this.autoCropBitmap = ImageUtils.fitToScreen(autoCropBitmap, availableWidth, availableHeight);
                    homeImage.setImageBitmap(CropPage.this.autoCropBitmap);
                    CropPage.this.bitmapHeight = CropPage.this.autoCropBitmap.getHeight();
                    CropPage.this.bitmapWidth = CropPage.this.autoCropBitmap.getWidth();
                    CropPage.this.homeLayout.setLayoutParams(new LinearLayout.LayoutParams(bitmapWidth, bitmapHeight));

                }else {
                    CropPage.photoBitmap = ImageUtils.rotateBitmap(CropPage.photoBitmap, 90.0f);
                    CropPage.photoBitmap = ImageUtils.fitToScreen(CropPage.photoBitmap, availableWidth, availableHeight);
                    CropPage.this.homeImage.setImageBitmap(CropPage.photoBitmap);
                    CropPage.this.bitmapHeight = CropPage.photoBitmap.getHeight();
                    CropPage.this.bitmapWidth = CropPage.photoBitmap.getWidth();
                    CropPage.this.homeLayout.setLayoutParams(new LinearLayout.LayoutParams(CropPage.this.bitmapWidth, CropPage.this.bitmapHeight));
                    CropPage.this.scaleMatrix.postScale(CropPage.this.scaleFactor, CropPage.this.scaleFactor);
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    CropPage.this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                    CropPage.this.screenHeight = displayMetrics.heightPixels;
                    CropPage.this.screenWidth = displayMetrics.widthPixels;
                    CropState.left = 0;
                    CropState.top = 0;
                    CropState.right = 0;
                    CropState.bottom = 0;
                }
            }

            // Clears the drawing overlay on the UI thread before the bounds are reset.
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                CropPage.this.cropView.reset();
            }
        }.execute();
    }

    /**
     * Explains auto crop. The dialog cannot be cancelled, and its Ok button starts the crop
     * through onAutoCropHintOk.
     */
    public void showAutoCropHint(){
        new AlertDialog.Builder(CropPage.this)
                .setMessage("Single face image will give a Perfect result with auto crop option.")
                .setCancelable(false)
                .setPositiveButton("Ok", (dialogInterface, which) -> onAutoCropHintOk(dialogInterface, which))
                .setNegativeButton("", null)
                .show();
    }

    /**
     * Explains freehand drawing; its Ok button only closes the dialog.
     */
    public void showFreehandHint(){

        new AlertDialog.Builder(CropPage.this)
                .setMessage("Drag your finger on image and crop it.")
                .setCancelable(false)
                .setPositiveButton("Ok", (dialogInterface, which) -> {})
                .setNegativeButton("", null)
                .show();
    }

    /**
     * Runs 100 ms after setupEditor: it disables the imgBit view and rebuilds the overlay.
     */
    public void onPhotoReady() {
        findViewById(R.id.imgBit).setEnabled(false);
        setupViews();
    }

    /**
     * Draws the view into a new ARGB_8888 bitmap of bitmapWidth x bitmapHeight. Anything the view
     * draws outside that size is clipped.
     */
    public Bitmap captureView(View view) {
        Bitmap bitmap = Bitmap.createBitmap(this.bitmapWidth, this.bitmapHeight, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Records the displayed size, scaled to the photo's aspect ratio, and replaces the drawing
     * overlay with a new one linked to the photo, zoom and layout views.
     */
    public void setupViews() {
        this.viewHeight = this.homeImage.getHeight();
        this.viewWidth = this.homeImage.getWidth();

        this.photoDrawable = new BitmapDrawable(captureView(this.homeLayout));
        // For a portrait capture, the width follows from the height. For example, a 900 x 1200
        // view with a 600 x 800 capture gives viewWidth = 1200 * 600 / 800 = 900. Landscape
        // captures derive the height from the width in the same way.
        if (this.photoDrawable.getIntrinsicHeight() > this.photoDrawable.getIntrinsicWidth()) {
            this.viewWidth = (this.viewHeight * this.photoDrawable.getIntrinsicWidth()) / this.photoDrawable.getIntrinsicHeight();
        } else {
            this.viewHeight = (this.viewWidth * this.photoDrawable.getIntrinsicHeight()) / this.photoDrawable.getIntrinsicWidth();
        }
        this.homeImage.setScaleType(ImageView.ScaleType.MATRIX);
        this.homeLayout = (RelativeLayout) findViewById(R.id.rlHome);
        this.photoView = (ImageView) findViewById(R.id.imgBit);
        // The previous overlay is removed first, so repeated calls never stack overlays.
        this.homeLayout.removeView(this.cropView);
        this.cropView = new CropDrawView(getApplicationContext(), RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        this.cropView.setIb(this.photoView);
        this.cropView.setZoom(this.zoomView);
        this.cropView.setMain(this.homeLayout);
        if(!initialized){
            initialized = true;
        }
        else{
            this.homeLayout.addView(this.cropView);
        }

    }

    /**
     * When EraserPage returns RESULT_OK, that result is passed on and this page closes. Otherwise
     * the editor is rebuilt from the extra path or from photoBitmap, the same choice onCreate
     * makes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != FINISH_PAGE_ERASER) {
            if (requestCode == FINISH_PAGE) {
                if (resultCode == Activity.RESULT_OK) {
                    setResult(Activity.RESULT_OK);
                    finish();
                } else if (getIntent().getStringExtra("photo") == null) {
                    setupEditor();
                } else {
                    loadPhotoFromIntent();
                }
            }
        } else if (resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK);
            finish();
        } else if (getIntent().getStringExtra("photo") == null) {
            setupEditor();
        } else {
            loadPhotoFromIntent();
        }
    }

    /**
     * Before leaving, deletes the camera photo file recorded in SuitFragment, if one is set and
     * exists.
     */
    @Override
    public void onBackPressed() {
        if (SuitFragment.cameraPhotoPath != null) {
            File file = new File(String.valueOf(SuitFragment.cameraPhotoPath));
            if (file.exists()) {
                file.delete();
            }
        }
        super.onBackPressed();
    }

    /**
     * Reads the screen size and binds the views and click listeners. It then starts loading from
     * the "photo" extra, or works directly on photoBitmap when that extra is absent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_crop);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // the available height excludes the status bar
        availableHeight = displayMetrics.heightPixels - ImageUtils.getStatusBarHeight(this);
        availableWidth = displayMetrics.widthPixels;
        this.homeLayout = (RelativeLayout) findViewById(R.id.rlHome);
        this.backButton = (ImageView) findViewById(R.id.imgPrv);
        this.rotateButton = (ImageView) findViewById(R.id.imgSpin);
        this.applyButton = (ImageView) findViewById(R.id.imgApply);
        this.homeImage = (ImageView) findViewById(R.id.imgHome);
        this.zoomView = (ImageView) findViewById(R.id.imgZoomDraw);
        this.cropFloatButton = (ImageView) findViewById(R.id.cropFloatBtn);
        this.localLinearLayout = (LinearLayout) findViewById(R.id.bottomsuboption);
        this.autoCropButton = (ImageView) findViewById(R.id.autocropBtn);
        this.freehandButton = (ImageView) findViewById(R.id.freehandBtn);
        this.backButton.setOnClickListener(createClickListener());
        this.rotateButton.setOnClickListener(createClickListener());
        this.applyButton.setOnClickListener(createClickListener());
        this.cropFloatButton.setOnClickListener(createClickListener());
        this.autoCropButton.setOnClickListener(createClickListener());
        this.freehandButton.setOnClickListener(createClickListener());
        // Without a "photo" extra, photoBitmap must already hold the image, since setupEditor
        // reads it at once.
        if (getIntent().getStringExtra("photo") == null) {
            setupEditor();
        } else {
            loadPhotoFromIntent();
        }
        try {
            // Any exception while reading the extra is treated as false.
            this.fromMain = getIntent().getBooleanExtra("isMain", false);
        } catch (Exception e) {
            this.fromMain = false;
        }

        getIntent().getBooleanExtra("is_camera", false);
    }


    /**
     * Handles message code 3 by starting a fresh CropPage and finishing this one.
     */
    private class RestartHandler extends Handler {
        RestartHandler(CropPage activity) {
            new WeakReference<CropPage>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            switch (message.what) {
                case 3:
                    startActivity(new Intent(getApplicationContext(), CropPage.class));
                    finish();
                    break;
            }
        }
    }

    /**
     * Writes the bitmap as PNG to a fixed file in the cache directory, so each call replaces the
     * previous file. For PNG, Android ignores the quality value of 100 because the format is
     * lossless.
     */
    public File saveToCache(Bitmap bitmap) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);

        // createNewFile does nothing when the file exists; opening the FileOutputStream truncates
        // it before the write.
        File f = new File(getCacheDir() + "/processimg" + ".png");
        f.createNewFile();

        //write the bytes in file
        FileOutputStream fos = new FileOutputStream(f);
        fos.write(bytes.toByteArray());
        fos.close();

        return f;

    }

    /**
     * Posts the file as a multipart form to the auto-crop service and decodes the response body as
     * an image. It returns null on a failed status, an empty body or an IOException, after showing
     * a "Try again" toast.
     */
    private Bitmap requestAutoCrop(File file) {
        // A missing file throws; AutoCropTask catches this and treats it as a failed crop.
        if (file == null) {
            throw new RuntimeException("File not found");
        }
        Bitmap bitmap = null;
        try {
            OkHttpClient okHttpClient = new OkHttpClient();
            Request.Builder builder = new Request.Builder();
            // The endpoint can be overridden with the autocrop.url system property.
            builder.url(System.getProperty("autocrop.url", "https://bg.tools.experte.com/"));
            MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();
            multipartBuilder.setType(MultipartBody.FORM);
            multipartBuilder.addFormDataPart("file", file.getName(), RequestBody.create(file, MediaType.parse("image/*; charset=utf-8")));
            multipartBuilder.addFormDataPart("a", "0");
            // The form is sent through ProgressRequestBody, which writes the same bytes while
            // counting them.
            builder.post(new ProgressRequestBody(multipartBuilder.build()));
            Response response = okHttpClient.newCall(builder.build()).execute();
            ResponseBody body = response.body();
            // decodeStream returns null for a body that is not a decodable image, which
            // AutoCropTask treats as a failure.
            if (response.isSuccessful() && body != null) {
                bitmap = BitmapFactory.decodeStream(body.byteStream());
            } else {
                runOnUiThread(() -> Toast.makeText(this, "Try again", Toast.LENGTH_SHORT).show());
            }
            // Closing the response releases its connection once the body has been decoded or
            // skipped.
            response.close();
        } catch (IOException e) {
            // Only IOException is caught here; other exceptions reach AutoCropTask.doInBackground,
            // which returns null.
            runOnUiThread(() -> Toast.makeText(this, "Try again", Toast.LENGTH_SHORT).show());
        }
        return bitmap;
    }

}
