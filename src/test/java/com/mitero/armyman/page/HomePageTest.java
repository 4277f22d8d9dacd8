/*
 * Tests HomePage and the screens it opens: the More popup with share, rate and privacy policy, the
 * two tabs and their toolbar icons, and the rate prompt that a back press may raise before
 * exiting. Before each test an ImageUtils instance is built with the application context, ahead of
 * any use of its static rating and usage calls, and the static HomePage.exitRequested is reset.
 * backPrompt opens a fresh page for every press and recognises a rate prompt by its imgNvr view,
 * which the Rate Us dialog from the menu lacks. Usage counts are raised between presses to walk
 * across the window in which the page prompts.
 */
package com.mitero.armyman.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.PopupMenu;

import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;
import com.mitero.armyman.R;
import com.mitero.armyman.pack.ImageUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class HomePageTest {
    /**
     * The store link the page must put in both the share text and the rate intent.
     */
    private static final String STORE = "http://play.google.com/store/apps/details?id=com.mitero.armyman";

    @Before
    public void setUp() {
        // The instance is discarded and is built only for its effect before the static ImageUtils
        // calls.
        new ImageUtils(RuntimeEnvironment.getApplication());
        // A static flag keeps its value between tests, so it is reset here.
        HomePage.exitRequested = false;
    }

    private static HomePage open() {
        return Robolectric.buildActivity(HomePage.class).setup().get();
    }

    /**
     * Opens the More popup and fires the listener for the item with this title; an unknown title
     * does nothing, so the failure shows up later as a missing intent.
     */
    private static void pickMore(HomePage home, String title) {
        home.findViewById(R.id.imgMore).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem item = popup.getMenu().getItem(i);
            if (item.getTitle().equals(title)) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
            }
        }
    }

    /** Opens a fresh HomePage, presses back and tells whether the rate prompt (dialog_rate) came up. */
    private static Dialog backPrompt() {
        HomePage.exitRequested = false;
        HomePage home = open();
        // Kept so an older dialog still on record is not taken for a new prompt.
        Dialog before = ShadowDialog.getLatestDialog();
        home.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog counts as the prompt only if it is new and has the never button; when no dialog
        // has ever been shown, both are null and the comparison ends the check.
        boolean prompted = dialog != before && dialog.findViewById(R.id.imgNvr) != null;
        // The page finishes and sets the exit flag exactly when no prompt appears.
        assertEquals(!prompted, home.isFinishing());
        assertEquals(!prompted, HomePage.exitRequested);
        return prompted ? dialog : null;
    }

    @Test
    public void moreMenuSharesRatesAndOpensPrivacyPolicy() {
        HomePage home = open();
        TabLayout tabs = home.findViewById(R.id.tabLayout);
        assertEquals("Select Suit", tabs.getTabAt(0).getText().toString());
        assertEquals("My Creation", tabs.getTabAt(1).getText().toString());
        // With the default network state, the banner container holds an AdView.
        assertTrue(((FrameLayout) home.findViewById(R.id.ad_view_container)).getChildAt(0) instanceof AdView);

        pickMore(home, "Share");
        Intent share = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(STORE, share.getStringExtra(Intent.EXTRA_TEXT));

        pickMore(home, "Rate Us");
        Dialog rate = ShadowDialog.getLatestDialog();
        // The menu's rate dialog lacks the never button.
        assertNull(rate.findViewById(R.id.imgNvr));
        rate.findViewById(R.id.imgRate).performClick();
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(STORE, store.getDataString());
        // Rating from the menu opens the store and closes the dialog but does not mark rating
        // done, unlike rating from the back prompt.
        assertFalse(rate.isShowing());
        assertFalse(ImageUtils.isRatingDone());

        pickMore(home, "Privacy Policy");
        Intent policy = shadowOf(home).getNextStartedActivity();
        assertEquals(PrivacyPolicyPage.class.getName(), policy.getComponent().getClassName());
        PrivacyPolicyPage page = Robolectric.buildActivity(PrivacyPolicyPage.class, policy).setup().get();
        WebView web = page.findViewById(R.id.webPrivacyPolicy);
        // The policy page loads its bundled asset file into the WebView.
        assertEquals("file:///android_asset/privacypolicy.html", shadowOf(web).getLastLoadedUrl());
        page.findViewById(R.id.imgPrv).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void tabsSwapTheToolbarIcons() {
        HomePage home = open();
        // Uses the static pager; moving to the second tab swaps the More icon for the image picker
        // icon, and moving back reverses it.
        HomePage.viewPager.setCurrentItem(1);
        assertEquals(android.view.View.GONE, home.findViewById(R.id.imgMore).getVisibility());
        assertEquals(android.view.View.VISIBLE, home.findViewById(R.id.select_img).getVisibility());
        HomePage.viewPager.setCurrentItem(0);
        assertEquals(android.view.View.VISIBLE, home.findViewById(R.id.imgMore).getVisibility());
        assertEquals(android.view.View.GONE, home.findViewById(R.id.select_img).getVisibility());
    }

    @Test
    public void backPromptsOnlyWhenNeverPromptedOrUsageIn15To30() {
        // The usage count here runs 0, 14, 15, 30 and 31; the test counts on opening HomePage
        // leaving it unchanged, so 15 and 30 are inside the prompt window and 14 and 31 outside.
        assertNotNull(backPrompt()); // never prompted before, usage 0
        assertTrue(ImageUtils.isRatePrompted());
        raiseUsage(14);
        assertNull(backPrompt());
        raiseUsage(1);
        assertNotNull(backPrompt());
        raiseUsage(15);
        assertNotNull(backPrompt());
        raiseUsage(1);
        assertNull(backPrompt());
    }

    @Test
    public void neverThreeTimesEndsThePromptForGood() {
        // Skips the first-prompt case and puts usage at 20, inside the window, so each back press
        // prompts.
        ImageUtils.setRatePrompted(true);
        raiseUsage(20);
        for (int i = 1; i <= 3; i++) {
            assertFalse(ImageUtils.isRatingDone());
            Dialog dialog = backPrompt();
            // Each press of never closes the dialog and adds one to the never count; the third
            // press ends the prompts.
            dialog.findViewById(R.id.imgNvr).performClick();
            assertFalse(dialog.isShowing());
            assertEquals(i, ImageUtils.getNeverCount());
        }
        assertTrue(ImageUtils.isRatingDone());
        assertNull(backPrompt());
    }

    @Test
    public void rateInThePromptMarksRatingDoneAndOpensTheStore() {
        HomePage home = open();
        home.onBackPressed();
        // Rate in the back prompt, unlike the menu dialog, marks rating done.
        ShadowDialog.getLatestDialog().findViewById(R.id.imgRate).performClick();
        assertTrue(ImageUtils.isRatingDone());
        assertEquals(STORE, shadowOf(home).getNextStartedActivity().getDataString());
    }

    @Test
    public void backAfterTheDialogExitsAndSetsExitRequested() {
        HomePage home = open();
        // In a fresh state, the first press raises the prompt and keeps the page open.
        home.onBackPressed();
        assertFalse(home.isFinishing());
        // A second press exits and sets the static exit flag.
        home.onBackPressed();
        assertTrue(home.isFinishing());
        assertTrue(HomePage.exitRequested);
    }

    private static void raiseUsage(int times) {
        for (int i = 0; i < times; i++) {
            ImageUtils.raiseUsageCount();
        }
    }
}
