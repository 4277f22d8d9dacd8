/*
 * Robolectric tests that drive CropPage through its real layout. Each test writes a generated
 * photo, opens the page on it, taps buttons by id, and checks the statics the page hands work
 * through (CropPage.photoBitmap, EraserPage.eraserBitmap, CropState) along with started
 * activities, toasts and dialogs. Those statics outlive a test, so setUp resets them first.
 * Background work runs on real threads, so settle polls a condition while advancing the main
 * looper. trace sends finger strokes to the crop view, and autoCrop prepares the network names and
 * confirms the first-use hint before auto crop runs.
 */
package com.mitero.armyman.crop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mitero.armyman.R;
import com.mitero.armyman.TestSupport;
import com.mitero.armyman.pack.ImageUtils;
import com.mitero.armyman.page.CropPage;
import com.mitero.armyman.page.EditorPage;
import com.mitero.armyman.page.EraserPage;
import com.mitero.armyman.page.SuitFragment;
import com.mitero.armyman.stub.AutoCropServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Masking the captured layout needs real canvas pixels, hence NATIVE graphics. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropPageTest {
    /**
     * Opaque body colour, distinct from the blue top band, so rows of a cut-out can be told apart.
     */
    private static final int RED = 0xFFD03030;
    private CropPage page;

    @Before
    public void setUp() {
        // The new instance is discarded and the call is kept only for what its constructor sets up
        // before the pages run.
        new ImageUtils(RuntimeEnvironment.getApplication());
        // Statics persist between tests in the same JVM, so each one is reset here.
        CropPage.photoBitmap = null;
        CropPage.isAutoCrop = false;
        EditorPage.isCropping = false;
        EraserPage.eraserBitmap = null;
        EraserPage.fromCropPage = false;
    }

    /** Background tasks run on real threads; their results come through the main looper. */
    private static void settle(BooleanSupplier done) throws InterruptedException {
        // At most 300 rounds, each advancing 50 ms of looper time and sleeping 10 ms of real time:
        // about 15 s of looper time in all before the timeout fails.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
        // Further looper time lets main-thread work posted after the condition turned true (dialog
        // dismissal, image updates) run before the assertions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** Opens CropPage as HomePage does, with a w x h photo file, its top band rows blue. */
    private File open(int w, int h, int band) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The band rows are blue and the rest RED; a band of 0 gives an all-red photo.
        File photo = TestSupport.png(app.getCacheDir(), "photo.png", w, h, RED, Color.BLUE, band);
        page = Robolectric.buildActivity(CropPage.class,
                new Intent(app, CropPage.class).putExtra("photo", photo.getPath()).putExtra("isMain", true)).setup().get();
        // The page decodes and fits the photo off the main thread; the test continues once the
        // static is filled.
        settle(() -> CropPage.photoBitmap != null);
        return photo;
    }

    private void click(int id) throws InterruptedException {
        // Idling 200 ms lets work the click posts to the main looper run; work on other threads
        // needs settle.
        page.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** Drags a finger over the crop view through the points (x, y, x, y, ...). */
    private void trace(float... p) {
        RelativeLayout home = page.findViewById(R.id.rlHome);
        // The crop view is the last child added to rlHome; the cast throws if it is not.
        View view = (CropDrawView) home.getChildAt(home.getChildCount() - 1);
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < p.length; i += 2) {
            // The first point is DOWN, the last is UP and every point between is MOVE, so five
            // points give one DOWN, three MOVEs and one UP.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == p.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, action, p[i], p[i + 1], 0));
        }
    }

    private Bitmap shown() {
        return ((BitmapDrawable) ((ImageView) page.findViewById(R.id.imgHome)).getDrawable()).getBitmap();
    }

    /** Names the networks as a device does and taps auto crop; its first use shows the hint, whose Ok starts it. */
    private void autoCrop() throws InterruptedException {
        ConnectivityManager manager = (ConnectivityManager) page.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (NetworkInfo info : manager.getAllNetworkInfo()) {
            // Sets the type names to WIFI or MOBILE so any code reading them sees those names.
            ReflectionHelpers.setField(info, "mTypeName", info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        }
        click(R.id.autocropBtn);
        // On first use auto crop opens a hint dialog, and only its positive button starts the
        // crop.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(1, ImageUtils.getAutoCropCount());
    }

    /** The fitted 720 x 960 photo is well below the crop area's height: it must still be drawn at 0,0. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void freehandTraceIsCutOutAndHandedToEraser() throws Exception {
        // The photo is 600 x 800 with 100 blue rows; fitted to 720 x 960 the band becomes 120
        // rows. The trace spans x 40..200 and y 60..160, which gives a 160 x 100 cut.
        open(600, 800, 100);
        click(R.id.freehandBtn);
        trace(40, 60, 120, 60, 200, 60, 120, 110, 40, 160);
        // The magnifier shown while drawing is hidden once the finger lifts.
        assertEquals(View.GONE, page.findViewById(R.id.imgZoomDraw).getVisibility());
        click(R.id.imgApply);
        settle(() -> EraserPage.eraserBitmap != null);

        ShadowActivity.IntentForResult next = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(EraserPage.class.getName(), next.intent.getComponent().getClassName());
        assertEquals(101, next.requestCode);
        Bitmap cut = EraserPage.eraserBitmap;
        assertEquals("160x100", cut.getWidth() + "x" + cut.getHeight());
        // Cut pixel (20, 5) is photo pixel (60, 65), inside the blue band; (10, 80) is (50, 140),
        // where the trace's left edge is x 40 and its right edge about x 72, so it is red.
        assertEquals(Color.BLUE, cut.getPixel(20, 5));
        assertEquals(RED, cut.getPixel(10, 80));
        // Cut pixel (150, 90) is photo pixel (190, 150), outside the traced shape, so it must be
        // transparent.
        assertEquals(0, Color.alpha(cut.getPixel(150, 90)));
    }

    @Test
    public void narrowSelectionOnlyAsksToCropAndBackDeletesCameraPhoto() throws Exception {
        File photo = open(300, 400, 0);
        click(R.id.freehandBtn);
        // The selection is only 3 px wide, which the page treats as no crop.
        trace(100, 50, 103, 200, 100, 200);
        click(R.id.imgApply);
        assertEquals("Please crop image first", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(page).getNextStartedActivity());
        // With the camera photo path set to this file, back treats it as a camera photo and
        // deletes it.
        SuitFragment.cameraPhotoPath = photo.getPath();
        click(R.id.imgPrv);
        assertFalse(photo.exists());
        assertTrue(page.isFinishing());
    }

    @Test
    public void rotateTurnsPhotoAndClearsSelection() throws Exception {
        open(300, 400, 0);
        click(R.id.freehandBtn);
        // The selection is made before rotating so the test can show that rotating clears it.
        trace(40, 60, 200, 60, 40, 160);
        Bitmap before = CropPage.photoBitmap;
        click(R.id.imgSpin);
        // The reference check works because rotation replaces the photo bitmap with a new object.
        settle(() -> CropPage.photoBitmap != before);

        Bitmap after = CropPage.photoBitmap;
        // Width and height swap, so height/width before equals width/height after (4/3 for a 300 x
        // 400 photo); the 0.02 margin allows for rounding in the refit.
        assertEquals((double) before.getHeight() / before.getWidth(), (double) after.getWidth() / after.getHeight(), 0.02);
        assertEquals(0, CropState.right);
        assertTrue(CropState.paths.isEmpty());
    }

    @Test
    public void autoCropUsesSegmentedForeground() throws Exception {
        open(300, 400, 0);
        autoCrop();
        // Once the segmented result is displayed, the shown bitmap is no longer the photo, but its
        // width still matches the photo.
        settle(() -> shown() != CropPage.photoBitmap);
        assertEquals(CropPage.photoBitmap.getWidth(), shown().getWidth());

        click(R.id.imgApply);
        // Auto crop results go to the eraser with request code 303, where the freehand path uses
        // 101.
        assertEquals(303, shadowOf(page).getNextStartedActivityForResult().requestCode);
        assertTrue(EraserPage.fromCropPage);
        // The eraser gets its own bitmap rather than the displayed one, at the same height.
        assertNotSame(shown(), EraserPage.eraserBitmap);
        assertEquals(shown().getHeight(), EraserPage.eraserBitmap.getHeight());
    }

    /** A photo that cannot be written to the cache (its file name is taken by a folder) still ends the wait. */
    @Test
    public void autoCropWhosePhotoCannotBeCachedReportsFailure() throws Exception {
        new File(RuntimeEnvironment.getApplication().getCacheDir(), "processimg.png").mkdirs();
        open(300, 400, 0);
        autoCrop();
        settle(() -> "Failed to auto crop photo".equals(ShadowToast.getTextOfLatestToast()));
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Any progress dialog that opened for the crop must be closed again.
            assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
        }
        assertEquals(CropPage.photoBitmap, shown());
    }

    /** A 320 x 40 photo gives a foreground 50 px or less high: auto crop falls back to the web service. */
    @Test
    public void thinForegroundGoesToWebServiceAndFailsWhileNothingListens() throws Exception {
        int port;
        // Binding port 0 picks a free port; closing the socket right away leaves that port with no
        // listener, so connecting to it fails.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        System.setProperty("autocrop.url", "http://127.0.0.1:" + port + "/");
        open(400, 50, 0);
        autoCrop();
        settle(() -> "Failed to auto crop photo".equals(ShadowToast.getTextOfLatestToast()));
        TextView text = ShadowDialog.getLatestDialog().findViewById(R.id.inst_text);
        // The failure dialog text blames the network connection.
        assertTrue(text.getText().toString().contains("network connection is poor"));

        // A local stub server on a free port stands in for the web service this time.
        AutoCropServer server = new AutoCropServer(0).start();
        System.setProperty("autocrop.url", "http://127.0.0.1:" + server.port() + "/");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // This second tap skips the hint dialog, which appears only on first use, so no confirm is
        // needed.
        click(R.id.autocropBtn);
        settle(() -> shown() != CropPage.photoBitmap);
        server.stop();
        assertEquals(CropPage.photoBitmap.getWidth(), shown().getWidth());
        click(R.id.imgApply);
        // The eraser bitmap has the photo's height, as in the on-device auto crop case.
        assertEquals(CropPage.photoBitmap.getHeight(), EraserPage.eraserBitmap.getHeight());
    }
}
