/*
 * Tests the Select Suit tab inside HomePage: tapping a suit, choosing Gallery or Camera, the
 * runtime permission request and its answer, the pick or capture result and the CropPage launch,
 * plus the two denial dialogs and the handover of the chosen suit to EditorPage. setUp writes
 * three 8x8 suit PNGs of distinct colours out of name order and builds HomePage through a kept
 * ActivityController, so a test can recreate the activity. choose taps a suit, picks a source and
 * returns the permission request this raised; answer clears earlier started activities and
 * delivers a single grant or deny straight to the page. The request codes seen are 101 for
 * gallery, 102 for camera and 104 for crop.
 */
package com.mitero.armyman.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.mitero.armyman.R;
import com.mitero.armyman.TestSupport;
import com.mitero.armyman.pack.ImageUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class SuitFragmentTest {
    private static final int GRANTED = PackageManager.PERMISSION_GRANTED, DENIED = PackageManager.PERMISSION_DENIED;
    /**
     * Kept so the camera test can recreate the activity mid-flow.
     */
    private ActivityController<HomePage> controller;
    private HomePage home;
    private File pictures;

    @Before
    public void setUp() throws IOException {
        android.content.Context context = RuntimeEnvironment.getApplication();
        new ImageUtils(context);
        // Listed unsorted; sorted by path, position 2 is suit3 (blue).
        TestSupport.png(new File(context.getFilesDir(), "data/suit"), "suit3.png", 8, 8, Color.BLUE);
        TestSupport.png(new File(context.getFilesDir(), "data/suit"), "suit1.png", 8, 8, Color.RED);
        TestSupport.png(new File(context.getFilesDir(), "data/suit"), "suit2.png", 8, 8, Color.GREEN);
        // The pictures folder where the camera temp file is expected to appear.
        pictures = TestSupport.devicePictures();
        controller = Robolectric.buildActivity(HomePage.class).setup();
        home = controller.get();
    }

    /** Taps the suit at this position on the Select Suit tab and picks Gallery (0) or Camera (1). */
    private ShadowActivity.PermissionsRequest choose(int position, int source) {
        RecyclerView list = home.findViewById(R.id.rvSuit);
        // Runs pending layout and binding first; otherwise the view holder lookup could find
        // nothing.
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The source index serves as both the position and the id of the clicked row.
        dialog.getListView().performItemClick(null, source, source);
        return shadowOf(home).getLastRequestedPermission();
    }

    private void answer(ShadowActivity.PermissionsRequest request, int result) {
        // Cleared so the next started activity must come from this answer.
        shadowOf(home).clearNextStartedActivities();
        // A single result, matching the single permission each request asks for.
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
    }

    @Test
    public void galleryPhotoGoesOnToCropPage() throws IOException {
        ShadowActivity.PermissionsRequest request = choose(0, 0);
        // Gallery asks for storage write permission under code 101.
        assertEquals(101, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        answer(request, GRANTED);

        ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The pick reuses code 101.
        assertEquals(101, pick.requestCode);
        File photo = TestSupport.png(home.getCacheDir(), "photo.png", 8, 8, 0xFF996633);
        shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        ShadowActivity.IntentForResult crop = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(CropPage.class.getName(), crop.intent.getComponent().getClassName());
        // The crop request uses code 104 and receives the photo's absolute path.
        assertEquals(104, crop.requestCode);
        assertEquals(photo.getAbsolutePath(), crop.intent.getStringExtra("photo"));
        assertTrue(crop.intent.getBooleanExtra("isMain", false));

        // A provider that gives no file path: both lookups fail, and the page stays.
        Uri noPath = FileProvider.getUriForFile(home, "com.mitero.armyman.provider", TestSupport.png(pictures, "p.png", 8, 8, 0));
        // Reuses the same pick intent to deliver a second result.
        shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(noPath));
        assertEquals("Load Image failed. Try again", ShadowToast.getTextOfLatestToast());
        // No CropPage launch follows a failed lookup.
        assertNull(shadowOf(home).getNextStartedActivityForResult());
    }

    @Test
    public void cameraGrantCapturesIntoATempFileUnderPictures() {
        ShadowActivity.PermissionsRequest request = choose(0, 1);
        assertEquals(102, request.requestCode);
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        answer(request, GRANTED);

        ShadowActivity.IntentForResult capture = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        assertEquals(102, capture.requestCode);
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        assertEquals("com.mitero.armyman.provider", output.getAuthority());
        // Granting creates exactly one temp file, named temp followed by digits and .jpg, and
        // shares it through the app's content provider as the capture output.
        File[] temps = pictures.listFiles();
        assertEquals(1, temps.length);
        assertTrue(temps[0].getName().matches("temp\\d+\\.jpg"));
        assertTrue(output.getPath().endsWith(temps[0].getName()));

        // The system may recreate HomePage while the camera app is open.
        home = controller.recreate().get();
        // Null data, since the capture goes to the output Uri; the photo path must survive
        // recreation, and the static SuitFragment.cameraPhotoPath holds it.
        home.onActivityResult(102, Activity.RESULT_OK, null);
        Intent crop = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(temps[0].getAbsolutePath(), crop.getStringExtra("photo"));
        // The is_camera flag marks a camera photo for CropPage.
        assertTrue(crop.getBooleanExtra("is_camera", false));
        assertEquals(temps[0].getAbsolutePath(), SuitFragment.cameraPhotoPath);
    }

    @Test
    public void denialWithRationaleOffersRetry() {
        ShadowActivity.PermissionsRequest request = choose(1, 1);
        // Set after the request but before the answer, as the rationale is consulted when the
        // denial arrives.
        shadowOf(home.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        answer(request, DENIED);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("RE-TRY", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest again = shadowOf(home).getLastRequestedPermission();
        // RE-TRY issues a new camera request under the same code 102.
        assertNotSame(request, again);
        assertEquals(102, again.requestCode);
        assertEquals(Manifest.permission.CAMERA, again.requestedPermissions[0]);
    }

    @Test
    public void permanentDenialLeadsToTheAppSettings() {
        // With no rationale set, the denial is treated as permanent and the dialog leads to this
        // app's settings page.
        answer(choose(0, 0), DENIED);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(home).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.mitero.armyman", settings.getDataString());
    }

    @Test
    public void chosenSuitIsTheOneEditorPageShows() {
        // The suit index is stored on the tap itself, before any permission answer.
        choose(2, 0);
        assertEquals(2, ImageUtils.defaultFrameIndex);
        // EditorPage reads its photo from this static field, so it must be set before the page is
        // built.
        EditorPage.photoBitmap = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
        EditorPage editor = Robolectric.buildActivity(EditorPage.class).setup().get();
        // The frame list carries the selected index as the string tag "2".
        assertEquals("2", editor.findViewById(R.id.rcFrame).getTag());
        ImageView frame = editor.findViewById(R.id.imgFrame);
        // A blue pixel proves that position 2 after sorting is suit3.
        assertEquals(Color.BLUE, ((BitmapDrawable) frame.getDrawable()).getBitmap().getPixel(1, 1));
    }
}
