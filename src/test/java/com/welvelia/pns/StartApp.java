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
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import b.e.a.i0.o0.PagedActivity;
import b.e.a.i0.o0.TutorialItem;

import com.welvelia.pns.notificationpanel.StatusBarWindowView;

import events.dispatch.core.Dispatcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;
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

        // The standalone host: the notification listener owns the panel's window.
        ShadowSettings.setCanDrawOverlays(true);
        NLService listener = Robolectric.buildService(NLService.class).create().get();
        listener.onListenerConnected();
        StatusBarNotification chat = NotificationFixtures.sbn(1, NotificationFixtures.notification("Ann", "Lunch at noon?"));
        StatusBarNotification mail = NotificationFixtures.sbn(2, NotificationFixtures.notification("Invoice", "Your bill is ready"));
        listener.onNotificationPosted(chat, NotificationFixtures.ranking(chat.getKey()));
        listener.onNotificationPosted(mail, NotificationFixtures.ranking(mail.getKey(), chat.getKey()));
        listener.updateCarrierText("Example Mobile");
        printPanel("NLService, collapsed", StatusBarWindowView.instance);
        Dispatcher.getInstance().post(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        printPanel("NLService, expanded", StatusBarWindowView.instance);

        // The accessibility host: MAccessibilityService6 owns the window, NLService66 feeds it.
        NLService66 feeder = Robolectric.buildService(NLService66.class).create().get();
        feeder.onListenerConnected();
        MAccessibilityService6 host = Robolectric.buildService(MAccessibilityService6.class).create().get();
        host.onServiceConnected();
        StatusBarNotification call = NotificationFixtures.sbn(3, NotificationFixtures.notification("Missed call", "Bob, 2 minutes ago"));
        feeder.onNotificationPosted(call, NotificationFixtures.ranking(call.getKey()));
        host.setCarrierText("Example Mobile");
        printPanel("MAccessibilityService6, collapsed", MAccessibilityService6.statusBarWindow);
        Dispatcher.getInstance().post(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        printPanel("MAccessibilityService6, toggled open", MAccessibilityService6.statusBarWindow);
    }

    private static void printPanel(String host, StatusBarWindowView window) {
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
        System.out.println(host + ": window height " + (params.height == -1 ? "full screen" : params.height + " px")
                + ", panel " + (window.getNotificationPanel().isExpanded() ? "open" : "closed"));
        TextView carrier = window.findViewById(R.id.carrier_text);
        System.out.println("  carrier: " + carrier.getText());
        ViewGroup rows = window.findViewById(R.id.notification_stack);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            System.out.println("  [" + ((TextView) row.findViewById(R.id.app_name)).getText() + "] "
                    + ((TextView) row.findViewById(R.id.title)).getText() + ": "
                    + ((TextView) row.findViewById(R.id.text)).getText());
        }
    }
}
