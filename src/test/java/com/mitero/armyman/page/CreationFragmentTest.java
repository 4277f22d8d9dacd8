/*
 * Tests the saved-pictures tab of HomePage. setUp writes two PNGs with different modification
 * times into Pictures/<app name>, opens HomePage and switches to tab 1. The tests then work
 * through CreationFragment's statics (creations, selectedFlags, selectionMode, recyclerView) and
 * HomePage's static toolbar icons. They check newest-first ordering, opening one picture in
 * HalfViewPage, marking in selection mode, select-all, delete, and back leaving selection mode.
 */
package com.mitero.armyman.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.mitero.armyman.R;
import com.mitero.armyman.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class CreationFragmentTest {
    private File older, newer;
    private HomePage home;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Write access is granted before HomePage is built, so the page can use the Pictures
        // folder.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                app.getString(R.string.app_name));
        older = TestSupport.png(dir, "PIC-1000.png", 40, 30, 0xFFFF0000);
        newer = TestSupport.png(dir, "PIC-2000.png", 60, 50, 0xFF0000FF);
        // The modification times, not the file names, set the order: 2,000,000 ms is newer, so it
        // lists first.
        older.setLastModified(1_000_000L);
        newer.setLastModified(2_000_000L);
        home = Robolectric.buildActivity(HomePage.class).setup().get();
        // Jumps straight to the creations tab without a scroll animation.
        HomePage.viewPager.setCurrentItem(1, false);
        // Idling lets the fragment load the files and the RecyclerView lay out its rows.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View item(int position) {
        // The holder exists only for laid-out rows; both of these rows fit on screen.
        return CreationFragment.recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    private static int markRes(int position) {
        ImageView mark = item(position).findViewById(R.id.imgCheck);
        // Returns 0 for a hidden mark, otherwise the drawable's resource id as Robolectric records
        // it.
        return mark.getVisibility() != View.VISIBLE ? 0 : shadowOf(mark.getDrawable()).getCreatedFromResId();
    }

    private static void click(View view) {
        view.performClick();
        idle();
    }

    @Test
    public void tabListsSavedPicturesNewestFirstAndOpensOne() {
        assertEquals(Arrays.asList(newer, older), CreationFragment.creations);
        assertEquals(2, CreationFragment.recyclerView.getChildCount());
        assertEquals(View.GONE, home.findViewById(R.id.txtNoCreation).getVisibility());
        assertEquals(View.VISIBLE, HomePage.selectImage.getVisibility());

        // Position 1 is the older picture, as the list is newest first.
        click(item(1));
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(HalfViewPage.class.getName(), intent.getComponent().getClassName());
        assertEquals(older.getPath(), intent.getStringExtra("path"));

        HalfViewPage page = Robolectric.buildActivity(HalfViewPage.class, intent).setup().get();
        ImageView picture = page.findViewById(R.id.imgHalfView);
        // A width of 40 px shows it is the older picture that was decoded.
        assertEquals(40, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
        page.findViewById(R.id.imgPrv).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void selectAllAndDeleteEmptiesTheFolderAndTheList() {
        click(HomePage.selectImage);
        assertTrue(CreationFragment.selectionMode);
        assertEquals(View.GONE, HomePage.selectImage.getVisibility());
        assertEquals(View.VISIBLE, HomePage.selectAllImage.getVisibility());
        // Entering selection mode shows every mark, unchecked.
        assertEquals(R.drawable.cr_check_off, markRes(0));

        click(HomePage.selectAllImage);
        // There is one flag per adapter position.
        assertEquals(Arrays.asList(true, true), CreationFragment.selectedFlags);
        assertEquals(R.drawable.cr_check_on, markRes(1));

        click(HomePage.deleteSelectedImage);
        assertFalse(older.exists());
        assertFalse(newer.exists());
        assertEquals(0, CreationFragment.creations.size());
        assertEquals(View.VISIBLE, home.findViewById(R.id.txtNoCreation).getVisibility());
        assertFalse(CreationFragment.selectionMode);
        assertEquals(View.VISIBLE, HomePage.selectImage.getVisibility());
        assertEquals(View.GONE, HomePage.deleteSelectedImage.getVisibility());
    }

    @Test
    public void aTapInSelectionModeMarksOrUnmarksAndDeleteTakesOnlyTheMarked() {
        click(HomePage.selectImage);
        // Two taps on item 0 mark it and unmark it again; one tap marks item 1.
        click(item(0));
        click(item(0));
        click(item(1));
        assertEquals(Arrays.asList(false, true), CreationFragment.selectedFlags);
        assertEquals(R.drawable.cr_check_off, markRes(0));
        assertEquals(R.drawable.cr_check_on, markRes(1));
        // In selection mode a tap marks the item instead of opening the viewer.
        assertEquals(null, shadowOf(home).getNextStartedActivity());

        click(HomePage.deleteSelectedImage);
        assertTrue(newer.exists());
        assertFalse(older.exists());
        assertEquals(Collections.singletonList(newer), CreationFragment.creations);
    }

    @Test
    public void backEndsSelectionModeAndKeepsThePage() {
        click(HomePage.selectImage);
        click(item(0));
        // Back while selecting only ends selection mode; the activity stays.
        home.onBackPressed();
        idle();
        assertFalse(home.isFinishing());
        assertFalse(CreationFragment.selectionMode);
        assertEquals(Arrays.asList(false, false), CreationFragment.selectedFlags);
        // The mark is hidden again, so markRes gives 0.
        assertEquals(0, markRes(0));
        assertEquals(View.VISIBLE, HomePage.selectImage.getVisibility());
        assertEquals(View.GONE, HomePage.selectAllImage.getVisibility());
        // Leaving selection mode deletes nothing.
        assertTrue(newer.exists());
    }
}
