/*
 * Tests SelectSuitPage: listing suit images from files/data/suit, opening the photo picker for a
 * tapped suit, and passing the picked file path and suit index on to CropPage, plus the back
 * button and the banner area. setUp writes three 8x8 PNGs out of name order and resets the static
 * ImageUtils.defaultFrameIndex, so a later index of 1 can only come from the tap. Picker results
 * are delivered through the activity shadow as if the gallery had returned them.
 */
package com.mitero.armyman.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SelectSuitPageTest {
    private File suitDir;

    @Before
    public void setUp() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // The same directory under the app's files folder that the page lists.
        suitDir = new File(ctx.getFilesDir(), "data/suit");
        // Written out of order: the page must list them by name, as the editor does.
        TestSupport.png(suitDir, "suit_b.png", 8, 8, 0xFF00FF00);
        TestSupport.png(suitDir, "suit_c.png", 8, 8, 0xFF0000FF);
        TestSupport.png(suitDir, "suit_a.png", 8, 8, 0xFFFF0000);
        ImageUtils.defaultFrameIndex = 0;
    }

    @Test
    public void pickingAPhotoForASuitOpensCropPageWithThatPhoto() throws Exception {
        SelectSuitPage page = Robolectric.buildActivity(SelectSuitPage.class).setup().get();
        // The paths must come back sorted by name: a, b, c.
        assertEquals(Arrays.asList(new File(suitDir, "suit_a.png").getPath(), new File(suitDir, "suit_b.png").getPath(),
                new File(suitDir, "suit_c.png").getPath()), page.suitPaths);
        // With the default network, the banner area is shown and holds one ad view.
        assertEquals(View.VISIBLE, page.findViewById(R.id.bottomads).getVisibility());
        assertEquals(1, page.binding.adViewContainer.getChildCount());

        RecyclerView list = page.findViewById(R.id.rcList);
        // An exact 480x2000 measure and layout makes the list bind all three rows; without it, no
        // view holders would exist to click.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        assertEquals(3, list.getChildCount());
        // Position 1 is suit_b.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first entry of the source dialog leads to the gallery pick checked below.
        dialog.getListView().performItemClick(null, 0, 0);
        // Runs posted main-thread work so the picker launch is recorded.
        shadowOf(Looper.getMainLooper()).idle();

        ShadowActivity shadow = shadowOf(page);
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());

        // A 20x30 grey photo in the cache; a file Uri to it resolves to a real path.
        File photo = TestSupport.png(new File(page.getCacheDir(), "picked"), "photo.png", 20, 30, 0xFF808080);
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        Intent crop = shadow.getNextStartedActivityForResult().intent;
        assertEquals(CropPage.class.getName(), crop.getComponent().getClassName());
        // The resolved path is passed as "photo", isMain is set, and the frame index now matches
        // the tapped position.
        assertEquals(photo.getPath(), crop.getStringExtra("photo"));
        assertTrue(crop.getBooleanExtra("isMain", false));
        assertEquals(1, ImageUtils.defaultFrameIndex);

        // A provider that gives no file path: both lookups fail, and the page stays.
        Uri noPath = FileProvider.getUriForFile(page, "com.mitero.armyman.provider", TestSupport.png(TestSupport.devicePictures(), "p.png", 8, 8, 0));
        // Reuses the same pick intent to deliver a second result.
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(noPath));
        assertEquals("Load Image failed. Try again", ShadowToast.getTextOfLatestToast());
        // No CropPage launch follows a failed lookup.
        assertNull(shadow.getNextStartedActivityForResult());
    }

    @Test
    public void backButtonClosesThePage() {
        SelectSuitPage page = Robolectric.buildActivity(SelectSuitPage.class).setup().get();
        page.findViewById(R.id.imgPrv).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void bannerAreaIsGoneWithoutNetwork() {
        Context ctx = RuntimeEnvironment.getApplication();
        // A null active network makes the page treat the device as offline.
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        SelectSuitPage page = Robolectric.buildActivity(SelectSuitPage.class).setup().get();
        assertEquals(View.GONE, page.findViewById(R.id.bottomads).getVisibility());
        // No ad view is added while offline.
        assertEquals(0, page.binding.adViewContainer.getChildCount());
    }
}
