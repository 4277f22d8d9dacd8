/*
 * Splash screen shown at launch: it counts the launch, extracts the bundled data archive when it
 * is not yet marked extracted, runs a progress bar for about three seconds and then opens
 * HomePage, sometimes after a full-screen ad. The flags dataLoaded and progressDone meet so that
 * whichever of extraction and progress finishes last starts HomePage. An interstitial is loaded at
 * startup and shown only if it is ready when the progress ends. Every launch also schedules a
 * daily 9:00 reminder broadcast.
 */
package com.mitero.armyman.page;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import com.mitero.armyman.R;
import com.mitero.armyman.pack.ImageUtils;
import com.mitero.armyman.pack.Remainder;
import com.mitero.armyman.pack.ZipExtractTask;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class StartPage extends Activity
{
    ProgressBar progressBar;
    private int progress = 0;
    private Handler handler;
    private Runnable progressRunnable;
    boolean dataLoaded =false;
    boolean progressDone =false;
   public static boolean launchDone;

    /**
     * Null until the load callback delivers an ad, and set back to null on load failure or after
     * the ad is dismissed.
     */
    private InterstitialAd interstitialAd;

    /**
     * Arms a repeating RTC_WAKEUP alarm at 9:00 local time each day that broadcasts to Remainder,
     * and stores the reminder as enabled.
     */
    private void scheduleDailyReminder() {
        // Set the time for 9:00 AM
        new ImageUtils(this);
        Calendar calendar = Calendar.getInstance();
        ImageUtils.setReminderEnabled(true);
        calendar.set(Calendar.HOUR_OF_DAY, 9);  // 9 AM
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        // If 9:00 has already passed today, the first alarm is 9:00 tomorrow.
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            // For example, a launch at 10:30 first fires at 9:00 the next day, while one at 8:00
            // fires at 9:00 the same day.
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        // Prepare alarm intent
        Intent intent = new Intent(this, Remainder.class);
        PendingIntent pendingIntent;
        // From API 31 a PendingIntent must state its mutability, so FLAG_IMMUTABLE is added there.
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent on every launch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getBroadcast(
                    this,
                    0,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
        } else {
            pendingIntent = PendingIntent.getBroadcast(
                    this,
                    0,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT
            );
        }

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // A repeating alarm set with an equal PendingIntent replaces the previous one, so calling
        // this on each launch keeps a single daily alarm.
        alarmManager.setRepeating(
                AlarmManager.RTC_WAKEUP,
                calendar.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY,
                pendingIntent
        );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, or the platform throws.
        requestWindowFeature (Window.FEATURE_NO_TITLE);
        getWindow ().setFlags (WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.page_start);

        // Loading starts first so the ad has the whole splash time to arrive.
        loadInterstitialAd();

        new ImageUtils(this);
        // The launch count feeds HomePage's rate prompt window of 15 to 30.
        ImageUtils.raiseUsageCount();
        progressBar = (ProgressBar) findViewById(R.id.progress);

        if(! ImageUtils.isDataExtracted()) {
            // Extraction runs in the background. Its callback opens HomePage only if the progress
            // has already finished; otherwise the end of the progress does it.
            new ZipExtractTask(this, "data.zip", ImageUtils.dataDir, new ZipExtractTask.OnExtractListener() {
                @Override
                public void onExtractComplete() {
                    dataLoaded=true;
                    ImageUtils.markDataExtracted();
                    if(progressDone){
                        startActivity(new Intent(StartPage.this, HomePage.class));
                        finish();
                    }
                }
            }).execute();
        }else {
            dataLoaded=true;
        }

        // After a back-press exit from HomePage in the same process, the splash and ad are
        // skipped, while any extraction started above keeps running on its own.
        if(HomePage.exitRequested) {
            startActivity(new Intent(this, HomePage.class));
            finish();
        }else {
            handler = new Handler();
            progressRunnable = new Runnable() {
                @Override
                public void run() {
                    // The next tick is posted before the check, and removed again once progress
                    // reaches 100, so the progress == 100 branch runs once and the ticks stop.
                    handler.postDelayed(progressRunnable, 30);
                    // setProgress gets the value from before the increment, so the bar shows 0 to
                    // 99. About 100 ticks 30 ms apart come to roughly three seconds.
                    progressBar.setProgress(progress++);
                    if (progress == 100) {
                        handler.removeCallbacks(progressRunnable);
                        progressDone = true;
                        // If extraction is still running nothing happens here, and the extraction
                        // callback opens HomePage instead.
                        if (dataLoaded) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                                // On API 23 and up, the ad path is taken only when write storage
                                // permission is already granted; otherwise HomePage opens at once
                                // with no ad. Below 23 permissions are granted at install, so the
                                // ad path always runs.
                                if (hasStoragePermission(3)) {
                                    ProgressDialog progressDialog = new ProgressDialog(StartPage.this);
                                    progressDialog.setMessage("Showing ads...");
                                    progressDialog.setCancelable(false);
                                    progressDialog.show();

                                    // Delay before starting the next activity
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressDialog.dismiss();
                                            startActivity(new Intent(StartPage.this, HomePage.class));
                                            // The ad is shown before finish(), using this activity
                                            // as its host, one second after the dialog appears.
                                            showInterstitialAd();
                                            finish();
                                        }
                                    }, 1000); // 1000 ms delay (1 second)
                                } else {
                                    startActivity(new Intent(StartPage.this, HomePage.class));
                                    finish();

                                }
                            } else {
                                ProgressDialog progressDialog = new ProgressDialog(StartPage.this);
                                progressDialog.setMessage("Showing ads...");
                                progressDialog.setCancelable(false);
                                progressDialog.show();

                                // Delay before starting the next activity
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressDialog.dismiss();
                                        startActivity(new Intent(StartPage.this, HomePage.class));
                                        showInterstitialAd();
                                        finish();
                                    }
                                }, 1000); // 1000 ms delay (1 second)
                            }
                        }

                    }
                }
            };
            // The first tick runs right away on the main thread, and later ones come from the
            // handler.
            progressRunnable.run();
        }
        // Runs even after the early finish() above, because finish() does not end onCreate.
        scheduleDailyReminder();
    }

/**
 * Only checks and never requests: returns true when write storage is granted and false otherwise.
 */
boolean hasStoragePermission(int code) {
        int hasReadPermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        List<String> listPermissionsNeeded = new ArrayList<>();
        if (hasReadPermission != PackageManager.PERMISSION_GRANTED)
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (!listPermissionsNeeded.isEmpty())
            return false;
    return true;
    }

    void loadInterstitialAd() {
        com.google.android.gms.ads.AdRequest adRequest =new com.google.android.gms.ads.AdRequest.Builder().build();

        // The load is asynchronous and the ad is stored only if it arrives, so a slow load leaves
        // the field null and the splash ends without an ad.
        InterstitialAd.load(this, getString(R.string.full_id), adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd1) {
                interstitialAd = interstitialAd1;
            }
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                // Handle the error.
                interstitialAd = null;
            }
        });
    }

    /**
     * Does nothing when no ad is ready. The dismiss callback clears the field because an
     * interstitial can be shown only once.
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
                public void onAdFailedToShowFullScreenContent(com.google.android.gms.ads.AdError adError) {
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // Back on the splash ends the whole process, so static state such as
        // HomePage.exitRequested is lost as well.
        System.exit(1);
    }
}
