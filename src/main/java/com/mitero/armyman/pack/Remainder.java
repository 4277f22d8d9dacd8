/*
 * Posts one notification that reopens StartPage when tapped and clears itself once tapped. On
 * Android 8 and later it first creates the channel that the notification needs; creating a channel
 * that already exists leaves it in place.
 */
package com.mitero.armyman.pack;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.mitero.armyman.R;
import com.mitero.armyman.page.StartPage;

/** Receives the daily alarm set by StartPage and posts the reminder; tapping it opens the app. */
public class Remainder extends BroadcastReceiver {
    private static final String CHANNEL_ID = "daily_reminder";

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Daily reminder",
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        // A receiver has no task of its own, so the activity it opens needs
        // FLAG_ACTIVITY_NEW_TASK.
        Intent open = new Intent(context, StartPage.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent tap = PendingIntent.getActivity(context, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The fixed id 1 makes each new reminder replace the last one instead of adding another.
        manager.notify(1, new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText("Try on a new army suit today!")
                .setContentIntent(tap)
                .setAutoCancel(true)
                .build());
    }
}
