/*
 * Tests EditorPage with NATIVE graphics so saved pixels are real. setUp fills ImageUtils.dataDir
 * with generated suit, background and sticker PNGs and a font file, puts a 100 x 100 photo in
 * EditorPage.photoBitmap, then builds the page. The tests tap tools by id, pick RecyclerView rows,
 * use the text dialog and send touches, then check panel visibility, images, tags, started
 * activities and the saved PNG. Saving and capture run off the main thread, so awaitStart polls
 * until an activity starts.
 */
package com.mitero.armyman.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.mitero.armyman.R;
import com.mitero.armyman.TestSupport;
import com.mitero.armyman.pack.ImageUtils;
import com.mitero.armyman.txt_sticker.TextStickerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorPageTest {
    private EditorPage page;
    private View editor;

    @Before
    public void setUp() throws Exception {
        new ImageUtils(RuntimeEnvironment.getApplication());
        File data = ImageUtils.dataDir;
        TestSupport.png(new File(data, "suit"), "s1.png", 60, 60, Color.RED);
        TestSupport.png(new File(data, "suit"), "s2.png", 60, 60, Color.BLUE);
        TestSupport.png(new File(data, "bg"), "b0.png", 20, 20, Color.WHITE);
        TestSupport.png(new File(data, "bg"), "b1.png", 20, 20, Color.CYAN);
        TestSupport.png(new File(data, "stickers"), "st.png", 40, 40, Color.GREEN);
        new File(data, "font").mkdirs();
        // The test depends on this font file being present on the host; copying throws if it is
        // missing or a.ttf already exists.
        Files.copy(Paths.get("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf"), new File(data, "font/a.ttf").toPath());
        ImageUtils.defaultFrameIndex = 0;
        // Cleared so that only the capture test, which sets it, sees a picture file.
        System.clearProperty("cameraview.picture");
        // The static photo must be set before the page is built.
        EditorPage.photoBitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        page = Robolectric.buildActivity(EditorPage.class).setup().get();
        editor = page.findViewById(R.id.flEditor);
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        page.findViewById(id).performClick();
        idle();
    }

    private void pick(int list, int position) {
        ((RecyclerView) page.findViewById(list)).findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    private boolean shown(int id) {
        return page.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private Dialog addText(String text) {
        click(R.id.imgAddText);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edtSticker)).setText(text);
        dialog.findViewById(R.id.imgAdd).performClick();
        idle();
        return dialog;
    }

    private Bitmap image(int id) {
        return ((BitmapDrawable) ((ImageView) page.findViewById(id)).getDrawable()).getBitmap();
    }

    private static MotionEvent touch(int action, float x, float y) {
        // Down time, event time and meta state are all 0; only the action and position matter
        // here.
        return MotionEvent.obtain(0, 0, action, x, y, 0);
    }

    /** Idles the main looper while background tasks run, until the page starts an activity. */
    private IntentForResult awaitStart() throws InterruptedException {
        // At most 300 rounds of 100 ms looper time plus 10 ms of real sleep before failing.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            IntentForResult next = shadowOf(page).getNextStartedActivityForResult();
            if (next != null)
                return next;
            Thread.sleep(10);
        }
        throw new AssertionError("nothing started");
    }

    @Test
    public void suitStickerAndTextAreSavedAsPngAndShown() throws Exception {
        click(R.id.imgFrameSelect);
        // Position 1 shows the blue suit, as the pixel check below proves.
        pick(R.id.rcFrame, 1);
        assertEquals(Color.BLUE, image(R.id.imgFrame).getPixel(5, 5));
        click(R.id.imgSticker);
        pick(R.id.rcSticker, 0);
        // Taken before the text is added: the vertical centre of the sticker area, used to find
        // the green sticker in the saved image.
        int stickerY = page.findViewById(R.id.myStickerView).getHeight() / 2;
        addText("Army");
        assertEquals("Army", page.selectedText.textView.getText().toString());
        // The editor size is read before saving; the saved PNG must have exactly that size.
        int w = editor.getWidth(), h = editor.getHeight();
        click(R.id.imgApply);

        IntentForResult started = awaitStart();
        assertEquals(HalfViewPage.class.getName(), started.intent.getComponent().getClassName());
        String path = started.intent.getStringExtra("path");
        // The PNG is saved into a folder named after the app, with a PIC- file name.
        assertTrue(path.contains("/" + page.getString(R.string.app_name) + "/PIC-"));
        Bitmap saved = BitmapFactory.decodeFile(path);
        assertTrue(saved.getWidth() == w && saved.getHeight() == h && page.isFinishing());
        assertEquals(Color.GREEN, saved.getPixel(w / 2, stickerY));
    }

    @Test
    public void emptyTextIsRefusedAndAnEmptiedTextIsDroppedOnSave() throws Exception {
        // Empty input is refused: the dialog stays open and the field shows an error.
        Dialog dialog = addText("");
        assertTrue(dialog.isShowing());
        assertEquals("Please enter text", ((EditText) dialog.findViewById(R.id.edtSticker)).getError().toString());
        dialog.findViewById(R.id.imgCloseTextSticker).performClick();

        addText("Hi");
        TextStickerView text = page.selectedText;
        assertTrue(shown(R.id.llAddText));
        // Emptying the text after adding it sets up the placeholder case.
        text.textView.setText("");
        // Opening another tool gives the emptied text a placeholder.
        click(R.id.imgBg);
        assertEquals("Double Tap To Edit Text", text.textView.getText().toString());
        click(R.id.imgApply);
        // On save, a text still showing the placeholder is removed from the editor, and the save
        // carries on.
        assertNull(text.getParent());
        awaitStart();
    }

    @Test
    public void toolsCloseTheOpenPanelAndBackClosesOneThenAsks() {
        click(R.id.imgFrameSelect);
        click(R.id.imgSticker);
        // Opening one tool panel closes the panel that was open.
        assertTrue(!shown(R.id.llFrame) && shown(R.id.llSticker));
        click(R.id.imgCamera);
        // The camera panel also hides the bottom bar and the apply button.
        assertTrue(!shown(R.id.llSticker) && shown(R.id.llCamera) && !shown(R.id.llBottom) && !shown(R.id.imgApply));

        // The first back only closes the open panel, with no dialog; the second asks, and the
        // positive button finishes the page.
        page.onBackPressed();
        assertTrue(!shown(R.id.llCamera) && shown(R.id.llBottom) && shown(R.id.imgApply));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        page.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(page.isFinishing());
    }

    @Test
    public void unlockedSuitFollowsTheFingerLockedSuitStays() {
        ImageView suit = page.findViewById(R.id.imgFrame);
        addText("Hi");
        // Tag "1" is the unlocked state; a touch on the suit also closes the text panel.
        click(R.id.imgLockFrame);
        assertEquals("1", page.findViewById(R.id.imgLockFrame).getTag());
        suit.dispatchTouchEvent(touch(ACTION_DOWN, 10, 10));
        assertTrue(!shown(R.id.llAddText));
        suit.dispatchTouchEvent(touch(ACTION_MOVE, 40, 30));
        // The move from (10, 10) to (40, 30) translates the suit by (30, 20).
        assertTrue(suit.getTranslationX() == 30 && suit.getTranslationY() == 20);

        // With tag "0" the suit ignores the 50 px drag and keeps its translation of 30.
        click(R.id.imgLockFrame);
        assertEquals("0", page.findViewById(R.id.imgLockFrame).getTag());
        suit.dispatchTouchEvent(touch(ACTION_DOWN, 10, 10));
        suit.dispatchTouchEvent(touch(ACTION_MOVE, 60, 10));
        assertTrue(suit.getTranslationX() == 30);
    }

    @Test
    public void backgroundImageAndColourExcludeEachOther() {
        View background = page.findViewById(R.id.imgBg2);
        click(R.id.imgBg);
        pick(R.id.rcBackground, 1);
        assertNotNull(image(R.id.imgBg2));
        click(R.id.imgBgColor);
        // A touch at x 0 on the colour bar picks black, which clears the background image and sets
        // the list tag to "-1".
        page.findViewById(R.id.backgroundColor).dispatchTouchEvent(touch(ACTION_DOWN, 0, 5));
        assertNull(image(R.id.imgBg2));
        assertEquals(Color.BLACK, ((ColorDrawable) background.getBackground()).getColor());
        assertEquals("-1", page.findViewById(R.id.rcBackground).getTag());

        click(R.id.imgBg);
        // Picking an image again resets the colour to transparent.
        pick(R.id.rcBackground, 1);
        assertNotNull(image(R.id.imgBg2));
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) background.getBackground()).getColor());
    }

    @Test
    public void galleryPhotoGoesToCropPageOnlyWithAPath() throws Exception {
        click(R.id.imgGallery);
        IntentForResult pick = shadowOf(page).getNextStartedActivityForResult();
        // The gallery is opened with ACTION_PICK and request code 103.
        assertTrue(pick.requestCode == 103 && Intent.ACTION_PICK.equals(pick.intent.getAction()));
        // Placed under the device-like storage root so the FileProvider below can map the file.
        File photo = TestSupport.png(TestSupport.devicePictures(), "p.png", 8, 8, Color.GRAY);
        // A file Uri carries a path, so the photo goes to CropPage as the "photo" extra.
        shadowOf(page).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        IntentForResult crop = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(CropPage.class.getName(), crop.intent.getComponent().getClassName());
        assertEquals(photo.getPath(), crop.intent.getStringExtra("photo"));

        // A provider that gives no file path: both lookups fail, and the editor stays.
        Uri noPath = FileProvider.getUriForFile(page, "com.mitero.armyman.provider", photo);
        // This content Uri gives no file path, so the editor shows a toast and starts nothing.
        shadowOf(page).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(noPath));
        assertEquals("Load Image failed. Try again", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(page).getNextStartedActivityForResult());
    }

    @Test
    public void capturedPhotoIsCutToTheFrameAndGoesToCropPage() throws Exception {
        // A 200 x 100 shot, named by this property as the captured picture.
        File shot = TestSupport.png(page.getCacheDir(), "shot.png", 200, 100, Color.GRAY);
        System.setProperty("cameraview.picture", shot.getPath());
        click(R.id.imgCamera);
        // The capture is cut to the editor frame, so CropPage.photoBitmap must match these
        // dimensions.
        int w = editor.getWidth(), h = editor.getHeight();
        click(R.id.imgCapture);

        IntentForResult started = awaitStart();
        assertEquals(CropPage.class.getName(), started.intent.getComponent().getClassName());
        // The capture starts CropPage with request code 101 and closes the camera panel.
        assertTrue(started.requestCode == 101 && !shown(R.id.llCamera));
        assertTrue(CropPage.photoBitmap.getWidth() == w && CropPage.photoBitmap.getHeight() == h);
    }
}
