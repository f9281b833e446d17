package com.welvelia.pns;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import b.e.a.i0.o0.PagedActivity;
import b.e.a.i0.o0.TutorialItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Date;

/**
 * The README's start: creates the app the way Android does (from the manifest) and prints what it shows.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName() + " (" + app.getPackageName() + ")");

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println("launcher screen: " + launcher.getName());
        PagedActivity paged = (PagedActivity) screen;
        for (int i = 0; i < paged.pages.size(); i++) {
            TutorialItem page = paged.pages.get(i);
            System.out.println("  page " + (i + 1) + (i == paged.viewPager.getCurrentItem() ? " (shown)" : "")
                    + ": " + page.title + " - " + page.description);
        }

        // After boot, with gift notifications on: the gift's ready time and its alarm.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putBoolean("giftNotifications", true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        System.out.println("after boot: gift ready at " + new Date(prefs.getLong("giftReadyAt", 0))
                + ", alarm set for " + new Date(alarms.peekNextScheduledAlarm().getTriggerAtMs()));
    }
}
