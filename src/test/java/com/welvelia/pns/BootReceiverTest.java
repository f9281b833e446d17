package com.welvelia.pns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
    private static final long HOUR = TimeUnit.HOURS.toMillis(1);
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    private long bootWith(String action, boolean giftNotifications, long readyAt) {
        prefs.edit().putBoolean("giftNotifications", giftNotifications).putLong("giftReadyAt", readyAt).commit();
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
        return prefs.getLong("giftReadyAt", 0);
    }

    @Test
    public void aReadyTimeLongPassedMovesToTwelveHoursFromNow() {
        long now = System.currentTimeMillis();
        long readyAt = bootWith(Intent.ACTION_BOOT_COMPLETED, true, now - 20 * HOUR);
        assertTrue(Math.abs(readyAt - (now + 12 * HOUR)) < 5000);
        assertEquals(readyAt, alarms.getNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void aReadyTimeJustPassedMovesOnByTwelveHours() {
        long then = System.currentTimeMillis() - 3 * HOUR;
        assertEquals(then + 12 * HOUR, bootWith("android.intent.action.QUICKBOOT_POWERON", true, then));
        assertEquals(then + 12 * HOUR, alarms.getNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void otherActionsOrGiftsOffChangeNothing() {
        long then = System.currentTimeMillis() - 3 * HOUR;
        assertEquals(then, bootWith(Intent.ACTION_SCREEN_ON, true, then));
        assertEquals(then, bootWith(Intent.ACTION_BOOT_COMPLETED, false, then));
        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void theAlarmPostsTheGiftNotificationOnce() throws Exception {
        bootWith(Intent.ACTION_BOOT_COMPLETED, true, System.currentTimeMillis() - 20 * HOUR);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        assertEquals(app.getString(R.string.gift_ready),
                shadowOf(notifications).getAllNotifications().get(0).extras.getString("android.title"));

        notifications.cancelAll();
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }
}
