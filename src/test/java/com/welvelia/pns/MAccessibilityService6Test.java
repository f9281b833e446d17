package com.welvelia.pns;

import static com.welvelia.pns.NotificationFixtures.notification;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import com.welvelia.pns.activities.DialogInfo;

import events.dispatch.core.Dispatcher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityNodeInfo;
import org.robolectric.shadows.ShadowAccessibilityRecord;
import org.robolectric.shadows.ShadowNotificationListenerService;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MAccessibilityService6Test.ShadowSystemUiNode.class)
public class MAccessibilityService6Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private NLService66 listener;
    private MAccessibilityService6 service;

    // The system's search of a window's content by text, which runs outside the app.
    @Implements(AccessibilityNodeInfo.class)
    public static class ShadowSystemUiNode extends ShadowAccessibilityNodeInfo {
        @Implementation
        protected List<AccessibilityNodeInfo> findAccessibilityNodeInfosByText(String text) {
            List<AccessibilityNodeInfo> found = new ArrayList<>();
            for (int i = 0; i < getChildCount(); i++) {
                if (getChild(i).getText().toString().contains(text)) {
                    found.add(getChild(i));
                }
            }
            return found;
        }
    }

    private static AccessibilityNodeInfo tiles(String... labels) {
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        for (String label : labels) {
            AccessibilityNodeInfo tile = AccessibilityNodeInfo.obtain();
            tile.setText(label);
            ((ShadowAccessibilityNodeInfo) Shadow.extract(root)).addChild(tile);
        }
        return root;
    }

    @Before
    public void connectBoth() {
        ShadowSettings.setCanDrawOverlays(true);
        listener = Robolectric.buildService(NLService66.class).create().get();
        ShadowNotificationListenerService shadow = Shadow.extract(listener);
        shadow.addActiveNotification("com.example.chat", 1, notification("Ann", "lunch?"));
        listener.onListenerConnected();
        service = Robolectric.buildService(MAccessibilityService6.class).create().get();
        service.onServiceConnected();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static AccessibilityEvent windowEvent(String packageName, AccessibilityNodeInfo source) {
        return windowEvent(packageName, source, "Notification shade.");
    }

    private static AccessibilityEvent windowEvent(String packageName, AccessibilityNodeInfo source, String text) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(packageName);
        event.getText().add(text);
        ((ShadowAccessibilityRecord) Shadow.extract(event)).setSourceNode(source);
        return event;
    }

    private List<Integer> globalActions() {
        return shadowOf(service).getGlobalActionsPerformed();
    }

    @Test
    public void notificationsOfNLService66ShowInThePanelAndDismissReachesIt() {
        ShadowNotificationListenerService shadow = Shadow.extract(listener);
        StatusBarNotification bob = NotificationFixtures.sbn(2, notification("Bob", "call me"));
        shadow.addActiveNotification(bob);
        listener.onNotificationPosted(bob, NotificationFixtures.ranking(bob.getKey()));

        ViewGroup rows = MAccessibilityService6.statusBarWindow.findViewById(R.id.notification_stack);
        assertEquals(2, rows.getChildCount());
        assertEquals("Bob", ((TextView) rows.getChildAt(0).findViewById(R.id.title)).getText().toString());

        rows.getChildAt(0).findViewById(R.id.dismiss).performClick();
        assertEquals(1, listener.getActiveNotifications().length);
        listener.onNotificationRemoved(listener.getActiveNotifications()[0], null);
        assertEquals(0, rows.getChildCount());
    }

    @Test
    public void theStockShadeTogglesThePanelWithABackAction() {
        service.onAccessibilityEvent(windowEvent("com.android.systemui", null));
        idle();
        assertEquals(List.of(AccessibilityService.GLOBAL_ACTION_BACK), globalActions());
        View panel = MAccessibilityService6.statusBarWindow.findViewById(R.id.notification_panel);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, MAccessibilityService6.statusBarWindow.getLayoutParams().height);

        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        idle();
        assertEquals(View.INVISIBLE, panel.getVisibility());
    }

    @Test
    public void aTileIsClickedByItsLabel() {
        Dispatcher.getInstance().post(3, "Wi-Fi");
        idle();
        AccessibilityNodeInfo tiles = tiles("Bluetooth", "Wi-Fi, on");
        service.onAccessibilityEvent(windowEvent("com.android.systemui", tiles));
        idle();
        AccessibilityNodeInfo wifi = tiles.getChild(1);
        assertEquals(List.of(AccessibilityNodeInfo.ACTION_CLICK),
                ((ShadowAccessibilityNodeInfo) Shadow.extract(wifi)).getPerformedActions());
        assertEquals(List.of(AccessibilityService.GLOBAL_ACTION_QUICK_SETTINGS, AccessibilityService.GLOBAL_ACTION_BACK),
                globalActions());
        View panel = MAccessibilityService6.statusBarWindow.findViewById(R.id.notification_panel);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void anUnknownTileLabelOpensDialogInfo() {
        Dispatcher.getInstance().post(3, "Hotspot");
        service.onAccessibilityEvent(windowEvent("com.android.systemui", tiles("Wi-Fi")));
        idle();
        Intent info = shadowOf(app).getNextStartedActivity();
        assertEquals(DialogInfo.class.getName(), info.getComponent().getClassName());
        DialogInfo dialog = Robolectric.buildActivity(DialogInfo.class, info).setup().get();
        String text = app.getString(R.string.tile_not_found, "Hotspot");
        assertEquals(text, ((TextView) dialog.findViewById(R.id.info_text)).getText().toString());
        dialog.findViewById(R.id.close).performClick();
        assertTrue(dialog.isFinishing());
        View panel = MAccessibilityService6.statusBarWindow.findViewById(R.id.notification_panel);
        assertFalse(panel.getVisibility() == View.VISIBLE);
    }

    @Test
    public void withNoLabelOnlyTheFirstToggleFoundIsClicked() {
        // a switch nested in the last tile, and an earlier tile that is a switch itself
        AccessibilityNodeInfo bluetooth = AccessibilityNodeInfo.obtain();
        bluetooth.setCheckable(true);
        AccessibilityNodeInfo wifi = AccessibilityNodeInfo.obtain();
        AccessibilityNodeInfo wifiSwitch = AccessibilityNodeInfo.obtain();
        wifiSwitch.setCheckable(true);
        ((ShadowAccessibilityNodeInfo) Shadow.extract(wifi)).addChild(wifiSwitch);
        AccessibilityNodeInfo tiles = AccessibilityNodeInfo.obtain();
        ((ShadowAccessibilityNodeInfo) Shadow.extract(tiles)).addChild(bluetooth);
        ((ShadowAccessibilityNodeInfo) Shadow.extract(tiles)).addChild(wifi);
        service.afterAction.run();
        service.onAccessibilityEvent(windowEvent("com.android.systemui", tiles));
        assertEquals(List.of(AccessibilityNodeInfo.ACTION_CLICK),
                ((ShadowAccessibilityNodeInfo) Shadow.extract(wifiSwitch)).getPerformedActions());
        assertTrue(((ShadowAccessibilityNodeInfo) Shadow.extract(bluetooth)).getPerformedActions().isEmpty());
    }

    @Test
    public void theStockShadeIsKnownBySystemUisLocalizedLabel() {
        PackageInfo systemUi = new PackageInfo();
        systemUi.packageName = "com.android.systemui";
        shadowOf(app.getPackageManager()).installPackage(systemUi);
        // SystemUI in another language
        Resources base = app.getResources();
        ShadowPackageManager.resources.put("com.android.systemui",
                new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public int getIdentifier(String name, String type, String packageName) {
                        return name.equals("accessibility_desc_notification_shade") ? 1 : 0;
                    }

                    @Override
                    public String getString(int id) {
                        return id == 1 ? "Volet des notifications." : super.getString(id);
                    }
                });
        service = Robolectric.buildService(MAccessibilityService6.class).create().get();
        service.onServiceConnected();
        service.onAccessibilityEvent(windowEvent("com.android.systemui", null, "Volet des notifications."));
        idle();
        View panel = MAccessibilityService6.statusBarWindow.findViewById(R.id.notification_panel);
        assertEquals(View.VISIBLE, panel.getVisibility());
    }

    @Test
    public void withoutOverlayPermissionNoStripCoversTheStatusBar() {
        WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        ShadowWindowManagerImpl windows = Shadow.extract(windowManager);
        int before = windows.getViews().size();
        ShadowSettings.setCanDrawOverlays(false);
        Robolectric.buildService(MAccessibilityService6.class).create().get().onServiceConnected();
        assertEquals(before, windows.getViews().size());
    }

    @Test
    public void anInterruptLeavesThePanelWorking() {
        service.onInterrupt();
        idle();
        ViewGroup rows = MAccessibilityService6.statusBarWindow.findViewById(R.id.notification_stack);
        assertEquals(1, rows.getChildCount());
        service.onAccessibilityEvent(windowEvent("com.android.systemui", null));
        idle();
        View panel = MAccessibilityService6.statusBarWindow.findViewById(R.id.notification_panel);
        assertEquals(View.VISIBLE, panel.getVisibility());
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        idle();
        assertEquals(View.INVISIBLE, panel.getVisibility());
    }

    @Test
    public void dimBehindDimsTheOpenPanel() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("dim_behind", true).commit();
        service = Robolectric.buildService(MAccessibilityService6.class).create().get();
        service.onServiceConnected();
        Dispatcher.getInstance().post(1);
        idle();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) MAccessibilityService6.statusBarWindow.getLayoutParams();
        assertTrue((params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0);
        assertEquals(0.08f, params.dimAmount, 0f);
    }
}
