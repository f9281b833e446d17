package com.welvelia.pns;

import static com.welvelia.pns.NotificationFixtures.notification;
import static com.welvelia.pns.NotificationFixtures.ranking;
import static com.welvelia.pns.NotificationFixtures.sbn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.welvelia.pns.notificationpanel.DragHandleView;
import com.welvelia.pns.notificationpanel.StatusBarWindowView;
import com.welvelia.pns.stack.NotificationEntry;

import events.dispatch.core.Dispatcher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyTypeface;
import org.robolectric.shadows.ShadowNotificationListenerService;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NLServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);

    @Before
    public void grantOverlays() {
        ShadowSettings.setCanDrawOverlays(true);
    }

    private NLService connect() {
        NLService service = Robolectric.buildService(NLService.class).create().get();
        service.onListenerConnected();
        return service;
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static WindowManager.LayoutParams windowParams() {
        return (WindowManager.LayoutParams) StatusBarWindowView.instance.getLayoutParams();
    }

    private static ViewGroup rows() {
        return StatusBarWindowView.instance.findViewById(R.id.notification_stack);
    }

    private static List<String> shown(int field) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows().getChildCount(); i++) {
            texts.add(String.valueOf(((TextView) rows().getChildAt(i).findViewById(field)).getText()));
        }
        return texts;
    }

    private static void drag(View view, float fromY, float toY) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 5, toY, 0));
    }

    private List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
    }

    @Test
    public void postedNotificationsShowInRankingOrderAndGoWhenRemoved() {
        NLService service = connect();
        StatusBarNotification a = sbn(1, notification("Ann", "lunch?"));
        StatusBarNotification b = sbn(2, notification("Bob", "call me"));
        service.onNotificationPosted(a, ranking(a.getKey()));
        service.onNotificationPosted(b, ranking(b.getKey(), a.getKey()));
        assertEquals(Arrays.asList("Bob", "Ann"), shown(R.id.title));
        assertEquals(Arrays.asList("call me", "lunch?"), shown(R.id.text));

        service.onNotificationRankingUpdate(ranking(a.getKey(), b.getKey()));
        assertEquals(Arrays.asList("Ann", "Bob"), shown(R.id.title));
        service.onNotificationPosted(sbn(1, notification("Ann", "at noon")), null);
        assertEquals(Arrays.asList("at noon", "call me"), shown(R.id.text));

        service.onNotificationRemoved(b, ranking(a.getKey()));
        assertEquals(Arrays.asList("Ann"), shown(R.id.title));
    }

    @Test
    public void pullingTheStripOrTheHandleGrowsTheWindowAndCollapseShrinksIt() {
        NLService service = connect();
        int strip = windowParams().height;
        drag(StatusBarWindowView.instance, 5, 300);
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, windowParams().height);
        assertEquals(0, windowParams().flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        assertEquals(View.VISIBLE, service.bar.getVisibility());
        idle(500);
        assertTrue(service.bar.isExpanded());

        service.bar.collapse(false, 1f);
        idle(500);
        assertFalse(service.bar.isExpanded());
        assertEquals(strip, windowParams().height);
        assertEquals(View.INVISIBLE, service.bar.getVisibility());
        assertTrue((windowParams().flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0);

        DragHandleView handle = null;
        for (View view : windows()) {
            if (view instanceof DragHandleView) {
                handle = (DragHandleView) view;
            }
        }
        drag(handle, 100, 400);
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, windowParams().height);
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
    }

    @Test
    public void dismissAndClearAllReachTheCancelCallback() {
        NLService service = Robolectric.buildService(NLService.class).get();
        ShadowNotificationListenerService listener = Shadow.extract(service);
        listener.addActiveNotification("com.example.chat", 1, notification("Ann", "lunch?"));
        listener.addActiveNotification("com.example.chat", 2, notification("Bob", "call me"));
        Notification ongoing = notification("Music", "playing");
        ongoing.flags |= Notification.FLAG_ONGOING_EVENT;
        listener.addActiveNotification("com.example.chat", 3, ongoing);
        service.onCreate();
        service.onListenerConnected();
        assertEquals(3, rows().getChildCount());
        assertEquals(View.GONE, rows().getChildAt(2).findViewById(R.id.dismiss).getVisibility());

        rows().getChildAt(0).findViewById(R.id.dismiss).performClick();
        assertEquals(2, service.getActiveNotifications().length);
        assertEquals(2, rows().getChildCount());

        View clearAll = StatusBarWindowView.instance.findViewById(R.id.clear_all);
        clearAll.performClick();
        assertEquals(0, service.getActiveNotifications().length);
        assertEquals(Arrays.asList("Music"), shown(R.id.title));
        assertEquals(View.GONE, clearAll.getVisibility());
    }

    @Test
    public void publicModeHidesPrivateContentsOnTheLockScreen() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("use_public_mode_on_lockscreen", true).commit();
        NLService service = connect();
        Notification withPublic = notification("Ann", "the secret plan");
        withPublic.publicVersion = notification("Chat", "1 new message");
        Notification secret = notification("Bank", "code 1234");
        secret.visibility = Notification.VISIBILITY_SECRET;
        Notification open = notification("Weather", "sunny");
        open.visibility = Notification.VISIBILITY_PUBLIC;
        service.onNotificationPosted(sbn(1, withPublic), null);
        service.onNotificationPosted(sbn(2, notification("Bob", "call me")), null);
        service.onNotificationPosted(sbn(3, secret), null);
        service.onNotificationPosted(sbn(4, open), null);

        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(0);
        assertEquals(Arrays.asList("1 new message", app.getString(R.string.contents_hidden), "sunny"), shown(R.id.text));

        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(false);
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idle(0);
        assertEquals(Arrays.asList("the secret plan", "call me", "code 1234", "sunny"), shown(R.id.text));
    }

    @Test
    public void dispatcherExpandsAndRebuildsAndCloseDialogsCollapses() {
        NLService service = connect();
        Dispatcher.getInstance().post(0);
        idle(500);
        assertTrue(service.bar.isExpanded());
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, windowParams().height);

        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        idle(500);
        assertFalse(service.bar.isExpanded());
        assertEquals(View.INVISIBLE, service.bar.getVisibility());

        StatusBarWindowView old = StatusBarWindowView.instance;
        Dispatcher.getInstance().post(1);
        assertNotSame(old, StatusBarWindowView.instance);
        assertFalse(windows().contains(old));
        assertTrue(windows().contains(StatusBarWindowView.instance));
    }

    @Test
    public void publicCallsReachThePanelAndTheSettings() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("useProductSans", true).commit();
        NLService service = connect();
        Field defaultFace = Typeface.class.getDeclaredField("sDefaultTypeface");
        defaultFace.setAccessible(true);
        ShadowLegacyTypeface face = Shadow.extract(defaultFace.get(null));
        assertEquals("fonts/ProductSans-Regular.ttf", face.getFontDescription().getFamilyName());

        TextView carrier = StatusBarWindowView.instance.findViewById(R.id.carrier_text);
        service.updateCarrierText("Telco");
        assertEquals("Telco", carrier.getText().toString());

        service.onSnoozedNotificationPosted(new NotificationEntry(sbn(7, notification("Ann", "snoozed"))));
        assertEquals(Arrays.asList("snoozed"), shown(R.id.text));

        service.getBrightnessCallback().setAutoBrightness(true);
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE));

        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("custom_carrier_name", "Mine").commit();
        service = connect();
        service.updateCarrierText("Telco");
        carrier = StatusBarWindowView.instance.findViewById(R.id.carrier_text);
        assertEquals("Mine", carrier.getText().toString());
    }
}
