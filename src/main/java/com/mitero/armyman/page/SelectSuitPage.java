/*
 * An activity screen that lists the files found under the app's private "data/suit" folder in a
 * single-column RecyclerView, with a back button and an optional adaptive banner ad. onCreate
 * inflates and binds the layout, then shows or hides the ad strip based on ad consent and network
 * state. It registers the back callback and finally calls Initial, which publishes the static
 * instance, sets ImageUtils.dataDir, collects and sorts the file paths and attaches
 * SuitListAdapter. The three result launchers and the back callback are created in the
 * constructor, so they exist before the activity starts.
 */
package com.mitero.armyman.page;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.mitero.armyman.databinding.PageSelectSuitBinding;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.mitero.armyman.pack.ImageUtils;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mitero.armyman.R;
import com.mitero.armyman.pack.CustomApp_fontTextView;

import androidx.activity.result.ActivityResultLauncher;

import androidx.activity.result.contract.ActivityResultContracts;

import androidx.viewbinding.ViewBindings;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import com.mitero.armyman.pack.AdConsentManager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdSize;

public class SelectSuitPage extends AppCompatActivity implements View.OnClickListener {
    public PageSelectSuitBinding binding;
    public static SelectSuitPage instance;
    public ArrayList suitPaths;

    public AdView bannerAd;


    public final ActivityResultLauncher firstLauncher;
    public final ActivityResultLauncher secondLauncher;
    public final ActivityResultLauncher thirdLauncher;
    public final CloseOnBackCallback closeOnBackCallback;

    /**
     * registerForActivityResult has to run before the activity reaches STARTED, so registering
     * here is always early enough. Each launcher gets its own contract instance and a
     * ResultCallback built with a distinct index (0, 1 or 2).
     */
    public SelectSuitPage() {
        ActivityResultContracts.StartActivityForResult contract = new ActivityResultContracts.StartActivityForResult();
        this.firstLauncher = this.registerForActivityResult(contract, new ResultCallback(this, 0));
        contract = new ActivityResultContracts.StartActivityForResult();
        this.secondLauncher = this.registerForActivityResult(contract, new ResultCallback(this, 1));
        contract = new ActivityResultContracts.StartActivityForResult();
        this.thirdLauncher = this.registerForActivityResult(contract, new ResultCallback(this, 2));
        this.closeOnBackCallback = new CloseOnBackCallback(this, true);
    }

    /**
     * Returns the ORIENTATION value only when the query yields a cursor with exactly one row that
     * can be moved to. It returns -1 for a null cursor, for any other row count and for any
     * Exception, including one thrown while closing the cursor.
     */
    public final int getImageOrientation(Context context, Uri imageUri) {
        try {
            Cursor cursor = context.getContentResolver().query(imageUri, new String[]{MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);
            Throwable throwable = null;
            try {
                if (cursor != null && cursor.getCount() == 1) {
                    if (cursor.moveToFirst()) {
                        return cursor.getInt(0);
                    }
                }
            } catch (Throwable ex) {
                throwable = ex;
                // The failure is recorded before rethrowing so that closeFinally can attach a
                // close error to it as suppressed. The outer handler then turns any Exception into
                // -1, while an Error still propagates.
                throw ex;
            } finally {
                closeFinally(cursor, throwable);
            }
        } catch (Exception ex) {
            return -1;
        }
        return -1;
    }

    /**
     * Mirrors try-with-resources closing. With no pending failure, a close error is thrown. With a
     * pending failure, the close error is added to it as suppressed, so the original cause is not
     * lost.
     */
    private static void closeFinally(@Nullable AutoCloseable closeable, @Nullable Throwable cause) throws Exception {
        if (closeable != null) {
            if (cause == null) {
                closeable.close();
            } else {
                try {
                    closeable.close();
                } catch (Throwable throwable) {
                    cause.addSuppressed(throwable);
                }
            }
        }
    }

    @Override
    public void onClick(@NonNull View view) {
        // Routes the on-screen back arrow through the dispatcher, so it takes the same path as the
        // system back gesture, including closeOnBackCallback.
        if (view.getId() == R.id.imgPrv) {
            this.getOnBackPressedDispatcher().onBackPressed();
            return;
        }
    }

    @Override
    public final void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = this.getLayoutInflater().inflate(R.layout.page_select_suit, null, false);

        binding = bindViews(view);
        ConstraintLayout root = (ConstraintLayout) view;

        this.setContentView(root);
        new ImageUtils(this);

        // Ads are requested only when consent allows it and a network is present; otherwise the
        // strip is set to GONE so it takes no layout space.
        if (AdConsentManager.getInstance(getApplicationContext()).canRequestAds() &&
                ImageUtils.isNetworkConnected(this)
        ){

            binding.bottomads.setVisibility(View.VISIBLE);

            bannerAd = new AdView(this);
            bannerAd.setAdUnitId(getString(R.string.banner_id));

            binding.adViewContainer.addView(bannerAd);

            AdRequest adRequest = new AdRequest.Builder().build();

            Display display = getWindowManager().getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);


            float widthPixels = outMetrics.widthPixels;
            float density = outMetrics.density;

            // Converts the screen width from pixels to dp. For example, 1080 px at density 2.625
            // gives 411.43, which is truncated to 411.
            int adWidth = (int) (widthPixels / density);


            AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerSize(this, adWidth);
            // The adaptive size must be set before loadAd is called.
            bannerAd.setAdSize(adSize);

            bannerAd.loadAd(adRequest);
        } else {
            binding.bottomads.setVisibility(View.GONE);
        }
        // The callback was constructed with true, so it is enabled from the moment it is
        // registered.
        this.getOnBackPressedDispatcher().addCallback(this.closeOnBackCallback);

        Initial();
    }

    // Looks up the page's views, failing when the layout lacks one of them.
    private static PageSelectSuitBinding bindViews(View view) {
        // missingId always holds the ID being checked, so a failed lookup names the first view
        // that is absent. Because the checks are nested, the order of the lookups decides which ID
        // is reported.
        int missingId = R.id.ad_view_container;
        FrameLayout adViewContainer = ViewBindings.findChildViewById(view, R.id.ad_view_container);
        if (adViewContainer != null) {
            missingId = R.id.bottomads;
            ConstraintLayout bottomAds = ViewBindings.findChildViewById(view, R.id.bottomads);
            if (bottomAds != null) {
                missingId = R.id.homehaedTxt;
                CustomApp_fontTextView headerText = ViewBindings.findChildViewById(view, R.id.homehaedTxt);
                if (headerText != null) {
                    missingId = R.id.imgPrv;
                    ImageView imgPrv = ViewBindings.findChildViewById(view, R.id.imgPrv);
                    if (imgPrv != null) {
                        missingId = R.id.rcList;
                        RecyclerView rcList = ViewBindings.findChildViewById(view, R.id.rcList);
                        if (rcList != null) {
                            return new PageSelectSuitBinding((ConstraintLayout) view, adViewContainer, bottomAds, headerText, imgPrv, rcList);
                        }
                    }
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(missingId)));
    }

    /**
     * Must run after binding is assigned, because it uses binding.imgPrv and binding.rcList.
     */
    private void Initial() {
        SelectSuitPage.instance = this;
        ImageUtils.dataDir = new File(getFilesDir(), "data");
        binding.imgPrv.setOnClickListener(this);

        suitPaths = new ArrayList();

        String[] names;
        // When the folder does not exist, suitPaths stays empty and the adapter is given no
        // entries.
        File file = new File(ImageUtils.dataDir + "/suit");
        if(file.exists()){
            names = file.list();
            for(String name:names){

                suitPaths.add(new File(file.getPath() + "/" + name).getPath());
            }
        }
        // The display order comes from PathComparator, not from the order in which File.list
        // returns names.
        Collections.sort(suitPaths, new PathComparator());

        // A span count of 1 makes the grid a single column.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 1);
        binding.rcList.setLayoutManager(gridLayoutManager);
        binding.rcList.setAdapter(new SuitListAdapter(this));
    }
}
