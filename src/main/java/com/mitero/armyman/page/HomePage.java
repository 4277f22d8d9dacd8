/*
 * Hosts the two-tab home screen ("Select Suit" and "My Creation"), a banner ad, an overflow menu
 * and rate prompts, and routes photos into the editing pages. Permission results for request codes
 * 101 (gallery), 102 (camera) and 103 (creations) start the matching action. The picked or
 * captured photo comes back through onActivityResult, which starts CropPage, and later results
 * pass bitmaps onward through static fields of EraserPage and EditorPage. The pager and toolbar
 * icons are static so other classes can reach them. CreationFragment's static selection state is
 * reset here both when a page swipe starts and when back is pressed in selection mode.
 */
package com.mitero.armyman.page;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.mitero.armyman.R;
import com.mitero.armyman.pack.ImageUtils;
import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class HomePage extends AppCompatActivity {

    /**
     * Overflow icon that opens the Share / Rate Us / Privacy Policy popup; it is hidden while the
     * second tab is selected.
     */
    ImageView moreButton;
    TabLayout tabLayout;
    /**
     * Static so other classes can reach the pager and these toolbar icons; onCreate sets them, so
     * they refer to the views of the most recently created HomePage.
     */
    public static ViewPager viewPager;
    public static ImageView selectImage,deleteSelectedImage,selectAllImage;
    /**
     * Set just before leaving through onBackPressed; while the process lives, StartPage reads it
     * and goes straight to HomePage without the splash progress.
     */
    public static boolean exitRequested;

    /**
     * Kept so a granted request 103 can call reloadCreations on the same instance that was added
     * to the pager.
     */
    CreationFragment creationFragment;
    /**
     * Millisecond stamp that names the camera temp file; set when camera permission is granted and
     * read again in the 102 result.
     */
    String timeStamp;
    /**
     * Holds the state of the last entry seen in the most recent grantResults loop and is not reset
     * between callbacks.
     */
    boolean permissionGranted;
       /**
        * Becomes true once either rate dialog is shown in this activity instance, after which the
        * next back press exits without prompting.
        */
       boolean ratingDialogShown = false;



    //Begin Ads
    private AdView adView;
    private FrameLayout adContainer;
    //End Ads

    /**
     * Called when the activity is starting.  This is where most initialization
     * should go: calling setContentView(int) to inflate the activity's UI, using
     * findViewById( int) to programmatically interact with widgets in the UI,
     * calling managedQuery(android.net.Uri, String[], String, String[], String) to retrieve
     * cursors for data being displayed, etc.
     * <p>You can call finish() from within this function, in
     * which case onDestroy() will be immediately called without any of the rest
     * of the activity lifecycle (
     * Activity.onStop(), etc) executing.
     * <p>However, be aware that finish() may not immediately terminate your
     * Activity; depending on the circumstances, the Activity may remain alive for
     * some time beyond the end of its onCreate() hook.
     *
     * @param savedInstanceState we can retrieve the data saved in the
     *                           onSaveInstanceState(android.os.Bundle) method in this parameter
     * @see Activity#onStart
     * @see #onSaveInstanceState
     * @see #onRestoreInstanceState
     * @see #onPostCreate
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_home);
        // Only present after a recreation; on a fresh start timeStamp stays null until camera
        // permission is granted.
        if (savedInstanceState != null) {
            timeStamp = savedInstanceState.getString("timeStamp");
        }

        //STRT ADS
        adContainer=this.findViewById(R.id.ad_view_container);
        // Create a new ad view.
        adView = new AdView(this);
        adView.setAdUnitId(getString(R.string.banner_id));
        // Add the ad view to your activity layout.
        adContainer.addView(adView);
        // Start loading the ad in the background.
        loadBannerAd();

        //END ADS

        ImageUtils.dataDir=new File(getFilesDir(),"data");

        moreButton=findViewById(R.id.imgMore);
        selectImage=findViewById(R.id.select_img);
        deleteSelectedImage=findViewById(R.id.img_delsel);
        selectAllImage=findViewById(R.id.imgSelAll);
        tabLayout=findViewById(R.id.tabLayout);
        viewPager=findViewById(R.id.viewPager);

        // setupViewPager must run first so the pager already has its adapter when the tabs copy
        // the page titles from it.
        setupViewPager();
        tabLayout.setupWithViewPager(viewPager);
        // The listener keeps the toolbar icons in step with the selected tab and leaves selection
        // mode when a swipe starts.
        viewPager.setOnPageChangeListener(createPageChangeListener());

        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMoreMenu();
            }
        });
    }

    // Determine the screen width to use for the ad width.
    private com.google.android.gms.ads.AdSize createAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        // The adaptive size takes a width in dp, so pixels are divided by density: for example
        // 1080 px at density 2.75 gives 392.7, which is truncated to 392 dp.
        return com.google.android.gms.ads.AdSize.getCurrentOrientationAnchoredAdaptiveBannerSize(this, (int) (widthPixels / density));
    }
    /**
     * Builds a plain request, sizes the banner to the current screen width and then loads it; the
     * size is set before loadAd because the view needs one before it can load.
     */
    private void loadBannerAd() {
        com.google.android.gms.ads.AdRequest adRequest =new com.google.android.gms.ads.AdRequest.Builder().build();
        com.google.android.gms.ads.AdSize adSize=createAdSize();
        adView.setAdSize(adSize);
        adView.loadAd(adRequest);
    }

    /**
     * Fallback path lookup that queries only the MediaStore DATA column and returns the first
     * row's value. The try-with-resources closes the cursor, and a missing column makes
     * getColumnIndexOrThrow throw, which onActivityResult turns into a failure toast.
     */
    public static String getDataPath(Context context,Uri uri){
        String[] proj={MediaStore.Images.Media.DATA};
        try (Cursor cursor= context.getContentResolver().query(uri,proj,null,null,null)) {
            int column_index=cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        }
    }

    /**
     * First path lookup: with no cursor it returns the URI's own path component, otherwise the
     * DATA column of the first row, closing the cursor in finally. Any exception goes back to
     * onActivityResult, which then tries getDataPath.
     */
    public static String getPathFromUri(Context context, Uri uri) {

        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        if (cursor == null) return uri.getPath();
        else {
            try {
                cursor.moveToFirst();
                int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                return cursor.getString(idx);
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Items are added by title and matched by the same title strings in the listener, so renaming
     * an entry means changing both places.
     */
    private void showMoreMenu() {

        //creating a popup menu
        PopupMenu popup = new PopupMenu(HomePage.this, moreButton);
        popup.getMenu().add("Share");
        popup.getMenu().add("Rate Us");
        popup.getMenu().add("Privacy Policy");

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getTitle().equals("Share")) {
                    // Share sends the store listing address, built from this package name, as
                    // plain text.
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT,"http://play.google.com/store/apps/details?id=" + getPackageName());
                    sendIntent.setType("text/plain");
                    startActivity(sendIntent);

                }else if (item.getTitle().equals("Rate Us")) {
                    // Rate Us uses the manual dialog, which leaves the stored rating counters
                    // untouched.
                    showManualRateDialog();

                }else if (item.getTitle().equals("Privacy Policy")) {
                    startActivity(new Intent(HomePage.this, PrivacyPolicyPage.class));
                }
                return false;
            }
        });
        //displaying the popup
        popup.show();
    }


    /**
     * Builds the pager listener. Any non-idle scroll state cancels selection in the creations tab,
     * and selecting a page switches which toolbar icons show.
     */
    private ViewPager.OnPageChangeListener createPageChangeListener() {

        return new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

                // Each drag or settle rebuilds selectedFlags as one false per creation, so its
                // size matches creations, then ends selection mode and redraws the list; with no
                // creations the flags list is left as it is.
                if(state!=ViewPager.SCROLL_STATE_IDLE){
                    if (CreationFragment.creations.size() > 0) {
                        CreationFragment.selectedFlags.clear();
                        CreationFragment.selectedFlags=new ArrayList<>();
                        for (int i=0;i<CreationFragment.creations.size();i++) {
                            CreationFragment.selectedFlags.add(false);
                        }
                    }
                    CreationFragment.selectionMode=false;
                    // Guarded because the creations list may have no adapter attached yet.
                    if(CreationFragment.recyclerView.getAdapter()!=null){
                        CreationFragment.recyclerView.getAdapter().notifyDataSetChanged();
                    }
                    selectImage.setVisibility(View.VISIBLE);
                    deleteSelectedImage.setVisibility(View.GONE);
                    selectAllImage.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Position 0 is the Select Suit tab, following the order in setupViewPager: only
                // the overflow icon shows there, while position 1 shows the select icon instead.
                if(position==0){
                    selectImage.setVisibility(View.GONE);
                    deleteSelectedImage.setVisibility(View.GONE);
                    selectAllImage.setVisibility(View.GONE);
                    moreButton.setVisibility(View.VISIBLE);
                }
                else{
                    moreButton.setVisibility(View.GONE);
                    selectImage.setVisibility(View.VISIBLE);
                }
            }
        };

    }


    /**
     * The order of the addFragment calls fixes the tab positions: SuitFragment is 0 and
     * CreationFragment is 1, which onPageSelected relies on.
     */
    private void setupViewPager() {

        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
        SuitFragment suitFragment = new SuitFragment();
        creationFragment=new CreationFragment();
        adapter.addFragment(suitFragment, "Select Suit");
        adapter.addFragment(creationFragment, "My Creation");
        viewPager.setAdapter(adapter);
    }

    /**
     * Pager adapter over two parallel lists in which fragments[i] is shown under titles[i];
     * addFragment appends to both so one index works for each.
     */
    class TabPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }
    }

    /**
     * Rate prompt reached from onBackPressed. Never dismisses the dialog and increments a stored
     * counter, marking rating done when the counter reaches 3; Rate marks rating done at once and
     * opens the store page.
     */
    public void showRateDialog() {
        final Dialog dialog = new Dialog(HomePage.this);
        dialog.setContentView(R.layout.dialog_rate);
        ratingDialogShown = true;

        (dialog.findViewById(R.id.imgNvr)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                int count = ImageUtils.getNeverCount();
                count++;
                ImageUtils.setNeverCount(count);
                // Equality test: the third Never press sets the flag, after which onBackPressed
                // exits without showing this dialog, so the count stops rising.
                if (count == 3) {
                    ImageUtils.setRatingDone(true);
                }

            }
        });

        (dialog.findViewById(R.id.imgRate)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageUtils.setRatingDone(true);
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                dialog.dismiss();
            }
        });

        WindowManager.LayoutParams lpWindow = dialog.getWindow().getAttributes();
        // Dims the activity behind the dialog to 80 percent.
        lpWindow.dimAmount = 0.80f;
        dialog.getWindow().setAttributes(lpWindow);

        dialog.show();
    }

    /**
     * Dialog opened from the menu. Its Rate button only opens the store page and leaves the stored
     * rating flags unchanged, but ratingDialogShown still makes the next back press exit directly.
     */
    public void showManualRateDialog() {
        final Dialog dialog = new Dialog(HomePage.this);
        dialog.setContentView(R.layout.mannualdialog_rate);
        ratingDialogShown = true;

        (dialog.findViewById(R.id.imgRate)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                dialog.dismiss();

            }});

        WindowManager.LayoutParams lpWindow = dialog.getWindow().getAttributes();
        lpWindow.dimAmount = 0.80f;
        dialog.getWindow().setAttributes(lpWindow);

        dialog.show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The capture file's name must outlive a recreation while the camera app is open.
        outState.putString("timeStamp", timeStamp);
    }

    /**
     * Sends a picked or captured photo on through the crop, eraser and
     * editor pages.
     *
     * @param requestCode This integer request code originally supplied to tell
     *                    which activity you launched.
     * @param resultCode  Whether or not the activity succeeded.
     * @param data        The data Intent from the activity.
     */

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // See which child activity is calling us back.
        if (resultCode == RESULT_OK) {
            // 101 is a gallery pick: the returned content URI is turned into a file path for
            // CropPage.
            if (requestCode== 101) {
                Uri uri=  data.getData();
                String path = null;

                try {
                    // If both lookups fail, a toast is shown and CropPage is not started.
                    path = HomePage.getPathFromUri(this, uri);
                }catch (Exception e) {
                    try {
                        path = HomePage.getDataPath(this, uri);
                    }catch (Exception ee) {
                        Toast.makeText(this,"Load Image failed. Try again",Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                // CropPage receives the path and isMain and is started for request 104, whose OK
                // result is handled by the last branch below.
                Intent intent=new Intent(this, CropPage.class);
                intent.putExtra("photo",path);
                intent.putExtra("isMain",true);
                startActivityForResult(intent, 104);
            }
            else if(requestCode==102) {
                if(resultCode== RESULT_CANCELED){
                    return;
                }
                // This rebuilds the same file name used when capture started, from the timeStamp
                // set in onRequestPermissionsResult (kept across a recreation).
                File photo=new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "temp" +timeStamp+".jpg");
                Intent intent=new Intent(this, CropPage.class);
                intent.putExtra("isMain",true);
                intent.putExtra("photo",photo.getAbsolutePath());
                // The camera file path is also stored in SuitFragment.cameraPhotoPath, and
                // is_camera marks the input as a capture.
                SuitFragment.cameraPhotoPath=photo.getAbsolutePath();
                intent.putExtra("is_camera",true);
                startActivityForResult(intent,104);
            }
            else if(requestCode==103){
                // The bitmap handoff goes through statics and not intent extras. It relies on
                // CropPage having set photoBitmap before returning.
                EraserPage.eraserBitmap= CropPage.photoBitmap;
                startActivityForResult(new Intent(this, EraserPage.class), 104);
            }
            else if(requestCode==104) {
                // The eraser's bitmap becomes the editor's input through statics, and EditorPage
                // is started without a result request.
                EditorPage.photoBitmap= EraserPage.eraserBitmap;
                startActivity(new Intent(this, EditorPage.class));
            }
        }
    }

    @Override
    public void onBackPressed() {

        // A visible delete icon is taken as the sign that selection mode is on. Back then clears
        // the selection, as the page listener does, and the activity stays open.
        if (deleteSelectedImage.getVisibility() == View.VISIBLE) {
            if (CreationFragment.creations.size() > 0) {
                CreationFragment.selectedFlags.clear();
                CreationFragment.selectedFlags=new ArrayList<>();
                for (int i=0;i<CreationFragment.creations.size();i++) {
                    CreationFragment.selectedFlags.add(false);
                }
            }
            CreationFragment.selectionMode=false;
            if(CreationFragment.recyclerView.getAdapter()!=null){
                CreationFragment.recyclerView.getAdapter().notifyDataSetChanged();
            }
            selectImage.setVisibility(View.VISIBLE);
            deleteSelectedImage.setVisibility(View.GONE);
            selectAllImage.setVisibility(View.GONE);
        }
        else if (!ratingDialogShown) {
            // Decision order: if rating is already done, back exits. Otherwise a prompt shows when
            // the usage count is between 15 and 30 inclusive, or when no prompt has been recorded
            // yet. For example, count 20 prompts, while count 40 with a recorded prompt exits.
            if (ImageUtils.isRatingDone()) {
                // Marked before leaving so StartPage skips its splash on the next launch in this
                // process.
                exitRequested = true;
                super.onBackPressed(); // ✅ Exit properly
            }
            else {
                int count = ImageUtils.getUsageCount();
                boolean newUser = ImageUtils.isRatePrompted();

                if ((count >= 15 && count <= 30) || !newUser) {
                    // Recorded before showing, so after the first prompt only the 15 to 30 count
                    // window triggers it.
                    ImageUtils.setRatePrompted(true);
                    showRateDialog();
                } else {
                    exitRequested = true;
                    super.onBackPressed(); // ✅ Exit properly
                }
            }
        }else {
            // A rate dialog was already shown in this instance, so back exits without another one.
            exitRequested = true;
            super.onBackPressed(); // ✅ Exit after showing dialog
        }
    }



    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // 101: gallery, 102: camera, 103: creations
        if(requestCode==101||
                requestCode==102||
                requestCode==103) {
            // The loop leaves the last denied permission in per and the last entry's state in
            // permissionGranted. With an empty grantResults nothing changes here, so only an
            // earlier permissionGranted value can reach the else-if.
            String per = "";
            boolean anyPermanentDenied = false;
            for (int i=0;i<grantResults.length;i++) {
                permissionGranted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    anyPermanentDenied = true;
                    per = permissions[i];
                }
            }
            if (anyPermanentDenied) {
                // When no rationale should be shown for the denied permission, the case is handed
                // to ImageUtils instead of asking again.
                if (!shouldShowRequestPermissionRationale(per)) {
                    //do not request for permission again
                    ImageUtils.handlePermanentDenial(this);
                } else {
                    // Otherwise a cancelable dialog explains the need, and RE-TRY asks again with
                    // the same request code, so the answer comes back to this method.
                    String msg = requestCode == 102 ?
                            "Without this permission the app is unable to open camera" :
                            "Without this permission the app is unable to access photo";

                    //                request for permission again, allow or deny the permission
                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(HomePage.this);
                    builder.setTitle("Permission Denied");
                    builder.setCancelable(true);
                    builder.setMessage(msg);
                    builder.setPositiveButton(
                            "RE-TRY", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    if(requestCode==102){
                                        ImageUtils.requestPermission(HomePage.this,
                                                Manifest.permission.CAMERA, requestCode);
                                    }else{
                                        ImageUtils.requestPermission(HomePage.this,
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE, requestCode);
                                    }
                                }
                            });
                    builder.show();
                }
            }else if(permissionGranted) {
                if(requestCode==101){
                    // Asks for any image type; the result returns to onActivityResult under code
                    // 101.
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setType("image/*");
                    startActivityForResult(intent, 101);
                }
                else if(requestCode==102) {
                    // A new millisecond stamp names an empty temp file in the public Pictures
                    // folder. The camera app writes into it through a FileProvider URI whose
                    // authority is the package name plus ".provider", and the intent carries the
                    // read grant flag.
                    timeStamp = String.valueOf(System.currentTimeMillis());
                    File photo=new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "temp" + timeStamp + ".jpg");
                    try {
                        // A failure to create the file is only logged, and the capture intent
                        // still starts.
                        photo.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    Uri photoURI = FileProvider.getUriForFile(this, getPackageName() + ".provider",photo);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT,photoURI);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivityForResult(intent, 102);
                }
                else if(requestCode==103){
                    // Reloads the creations list once access is granted.
                    creationFragment.reloadCreations();
                }
            }
        }
    }
}
