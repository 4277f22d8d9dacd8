/*
 * Runs StartPage end to end as a fresh install: data extraction, the hand-off to HomePage, the
 * usage count, the daily 9:00 reminder alarm and the notification that the reminder posts. The
 * test first shifts the default time zone so local time is 12:xx, making 9:00 today already past,
 * and restores the JVM default afterwards. Extraction runs on a real thread while its result
 * arrives through the paused main looper, so the test alternates advancing the looper clock with
 * short real sleeps until an activity start is recorded.
 */
package com.mitero.armyman.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.mitero.armyman.pack.ImageUtils;
import com.mitero.armyman.pack.Remainder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.time.Duration;
import java.util.Calendar;
import java.util.TimeZone;

/** The start job, and the README's "start the app" command: a fresh install runs StartPage through to HomePage. */
@RunWith(RobolectricTestRunner.class)
public class StartPageTest {

    @After
    public void restoreZone() {
        // setDefault(null) returns to the system zone, so later tests do not run in the shifted
        // zone.
        TimeZone.setDefault(null);
    }

    @Test
    public void freshInstallExtractsDataSetsReminderAndOpensHome() throws Exception {
        // Whatever the clock reads, start in a zone where it is now past 9:00 (12:xx).
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // %+d always prints a sign: UTC hour 3 gives GMT+9 and hour 20 gives GMT-8, both 12:xx
        // locally, and the extremes, GMT+12 at hour 0 and GMT-11 at hour 23, are valid zones.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 12 - utcHour)));
        // Taken before launch so the first alarm can be checked to fall after it.
        long start = System.currentTimeMillis();
        StartPage page = Robolectric.buildActivity(StartPage.class).setup().get();
        // The zip runs on a real background thread; its result and the 30 ms ticks come through the main looper.
        Intent next = null;
        // At most 300 rounds of 100 ms looper time, about 30 simulated seconds.
        for (int i = 0; i < 300 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // A real pause lets the background extraction thread make progress.
            Thread.sleep(10);
            next = shadowOf(page).getNextStartedActivity();
        }
        assertNotNull("StartPage never left the splash", next);
        assertEquals(HomePage.class.getName(), next.getComponent().getClassName());
        assertTrue(page.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After one more second of looper time, nothing must remain scheduled, so the splash ticks
        // stopped once the page left.
        assertEquals("the splash still ticks", Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        // Each of the four data folders must exist and be non-empty after extraction.
        for (String dir : new String[]{"suit", "bg", "stickers", "font"}) {
            String[] files = new File(ImageUtils.dataDir, dir).list();
            assertTrue(dir + " not extracted", files != null && files.length > 0);
        }
        assertTrue(ImageUtils.isDataExtracted());
        // The first launch counts as one use.
        assertEquals(1, ImageUtils.getUsageCount());

        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf(page.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        // 9:00 local time, after the start, so with 12:xx already past it falls on the next day.
        assertEquals(9, at.get(Calendar.HOUR_OF_DAY));
        assertTrue("the first reminder lies before the start", alarm.getTriggerAtMs() > start);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(Remainder.class.getName(), fired.getComponent().getClassName());

        // The alarm's broadcast posts the reminder, and tapping it opens StartPage.
        new Remainder().onReceive(page, fired);
        NotificationManager nm = (NotificationManager) page.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(StartPage.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // Prints the simple name of the page started after the splash.
        System.out.println("StartPage -> " + Class.forName(next.getComponent().getClassName()).getSimpleName());
    }
}
