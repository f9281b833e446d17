/*
 * Runs as a notification listener that draws its own notification panel in overlay windows: a
 * strip the height of the status bar that grows to full screen when the panel expands, an optional
 * scrim over the navigation bar, an optional drag handle and a zero-size probe view. initialize
 * builds the window parameters and registers receivers and listeners, then createStatusBar
 * inflates the panel and adds its windows; teardown removes them again. The static sRunning flag
 * keeps setup and teardown from running twice, since both onCreate and onListenerConnected may
 * initialize and both onDestroy and onListenerDisconnected may tear down. Notifications posted,
 * removed or re-ranked by the system are forwarded to the status bar view, and the panel calls
 * back through expandPanel and onCollapsed to resize its window and change its focus flags.
 * Broadcasts for closing system dialogs, screen on or off and unlock either collapse the panel or
 * hide it on the lockscreen.
 */
package com.welvelia.pns;

import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.welvelia.pns.activities.PermissionsActivity;
import com.welvelia.pns.bars.BarDimens;
import com.welvelia.pns.notificationpanel.DragHandleView;
import com.welvelia.pns.notificationpanel.NotificationPanelView;
import com.welvelia.pns.notificationpanel.PanelView;
import com.welvelia.pns.notificationpanel.StatusBarWindowView;
import com.welvelia.pns.stack.NotificationEntry;
import com.welvelia.pns.stack.ScrimView;
import com.welvelia.pns.util.DpUtils;
import com.welvelia.pns.util.FontUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class NLService59 extends NotificationListenerService implements PanelView.PanelCallbacks {

    /**
     * Static, so it outlives a single instance; initialize sets it and teardown clears it, and
     * each lifecycle callback checks it before calling either.
     */
    public static boolean sRunning = false;
    private final boolean isOreoOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    /**
     * Passed to the status bar view through setNoMan so its views can dismiss notifications
     * through this listener; a SecurityException from the system call is swallowed, so the
     * dismissal then simply does nothing.
     */
    private NotificationCanceller notificationCanceller = new NotificationCanceller() {
        @Override
        public void cancelAllNotifications() {
            try {
                NLService59.this.cancelAllNotifications();
            } catch (SecurityException e) {
            }
        }

        @Override
        public void cancelNotificationByKey(String key) {
            try {
                NLService59.this.cancelNotification(key);
            } catch (SecurityException e) {
            }
        }
    };
    /**
     * True while setWindowAttached has added the scrim (and, with hideInFullscreen, the status bar
     * window); it stops the same views from being added or removed twice.
     */
    private boolean windowAttached = false;
    private BroadcastReceiver closeDialogsReceiver;
    private StatusBarWindowView statusBarView;
    public NotificationPanelView panelView;
    private WindowManager windowManager;
    private WindowManager.LayoutParams statusBarParams;

    private ScrimView scrimView;
    private WindowManager.LayoutParams scrimParams;
    /**
     * Both heights are in pixels; navBarHeight is 0 when hasNavigationBar finds no bar, and then
     * no scrim is created.
     */
    private int statusBarHeight;
    private int navBarHeight;
    private View touchTriggerView;
    private BrightnessModeListener brightnessListener = new BrightnessModeListener() {
        @Override
        public void setBrightnessMode(boolean enabled) {
            // Writing to Settings.System needs the app's write-settings permission; nothing here
            // checks it first.
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                    enabled ? Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC : Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            // Let the window follow the system brightness again
            statusBarParams.screenBrightness = -1f;
            windowManager.updateViewLayout(statusBarView, statusBarParams);
        }
    };
    /**
     * Read once in initialize; below API 23 overlays need no runtime grant, so it is always true
     * there.
     */
    private boolean overlayPermitted;
    private DragHandleView handleView;
    private String carrierName;
    private boolean hideOnLockscreen;
    private boolean hideInFullscreen;
    private BroadcastReceiver lockscreenReceiver;
    private KeyguardManager keyguardManager;
    /**
     * Set when the lockscreen receiver has removed the status bar window, so unlocking re-adds it
     * only once.
     */
    private boolean removedForLockscreen = false;
    private boolean dimEnabled = false;
    private boolean debugEnabled = false;
    private String logTag = "YES-nls";

    /**
     * Driven by the probe view: attach when its top is not at screen y 0, detach when it is.
     * Returns early without overlay permission, or when there is nothing to toggle (no scrim and
     * the window is not hidden in fullscreen). Exceptions from the window manager are swallowed.
     */
    private void setWindowAttached(boolean shouldAttach) {
        if (!overlayPermitted || (scrimView == null && !hideInFullscreen)) {
            return;
        }
        try {
            // Only detach-while-attached does anything in this branch; attach-while-attached falls
            // through, keeping repeated calls harmless.
            if (!shouldAttach || windowAttached) {
                if (!shouldAttach && windowAttached) {
                    if (scrimView != null) {
                        windowManager.removeView(scrimView);
                    }
                    windowAttached = false;
                    if (hideInFullscreen) {
                        windowManager.removeView(statusBarView);
                    }
                }
            } else {
                if (scrimView != null) {
                    windowManager.addView(scrimView, scrimParams);
                }
                windowAttached = true;
                if (hideInFullscreen) {
                    windowManager.addView(statusBarView, statusBarParams);
                    // The panel is told it was re-added after the window returns, so it can
                    // restore its state.
                    panelView.onReattached();
                }
            }
        } catch (Exception ignored) {
        }
    }

    // Samsung-specific window flags, set through reflection
    private void setDimEnabled(boolean enabled) {
        // Sets dimAmount to 0.08 or 0 and toggles two extra window flags on statusBarParams by
        // reflection, through sem* methods when hasSamsungFlags is true and through a samsungFlags
        // field otherwise. dimEnabled is what expandPanel and onCollapsed read to add or remove
        // FLAG_DIM_BEHIND. The changes only reach the screen at the next addView or
        // updateViewLayout.
        if (statusBarParams == null)
            return;
        try {
            if (enabled) {
                if (hasSamsungFlags()) {
                    Method semAddExtensionFlags = WindowManager.LayoutParams.class.getDeclaredMethod("semAddExtensionFlags", int.class);
                    semAddExtensionFlags.invoke(statusBarParams, 0x40);
                    Method semAddPrivateFlags = WindowManager.LayoutParams.class.getDeclaredMethod("semAddPrivateFlags", int.class);
                    semAddPrivateFlags.invoke(statusBarParams, 0x20000);
                    statusBarParams.dimAmount = 0.08f;
                    dimEnabled = true;
                } else {
                    // Here dimEnabled is set before the field lookup, so it stays true even if the
                    // field does not exist and the catch is taken.
                    statusBarParams.dimAmount = 0.08f;
                    dimEnabled = true;
                    Field samsungFlags = WindowManager.LayoutParams.class.getDeclaredField("samsungFlags");
                    samsungFlags.setInt(statusBarParams, samsungFlags.getInt(statusBarParams) | 0x40);
                    samsungFlags.setInt(statusBarParams, samsungFlags.getInt(statusBarParams) | 0x20000);
                }
            } else {
                statusBarParams.dimAmount = 0f;
                dimEnabled = false;
                if (hasSamsungFlags()) {
                    Method semClearExtensionFlags = WindowManager.LayoutParams.class.getDeclaredMethod("semClearExtensionFlags", int.class);
                    semClearExtensionFlags.invoke(statusBarParams, 0x40);
                    Method semClearPrivateFlags = WindowManager.LayoutParams.class.getDeclaredMethod("semClearPrivateFlags", int.class);
                    semClearPrivateFlags.invoke(statusBarParams, 0x20000);
                } else {
                    Field samsungFlags = WindowManager.LayoutParams.class.getDeclaredField("samsungFlags");
                    samsungFlags.setInt(statusBarParams, samsungFlags.getInt(statusBarParams) & ~0x00000040);
                    samsungFlags.setInt(statusBarParams, samsungFlags.getInt(statusBarParams) & ~0x00020000);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * getField throws rather than returning null when SEM_INT is absent, so the catch is what
     * yields false.
     */
    public static boolean hasSamsungFlags() {
        try {
            return Build.VERSION.class.getField("SEM_INT") != null;
        } catch (Throwable e) {
            return false;
        }
    }

    private void initialize() {
        sRunning = true;
        // windowManager must be set first because hasNavigationBar reads the display from it.
        windowManager = ((WindowManager) getSystemService(WINDOW_SERVICE));
        statusBarHeight = BarDimens.getStatusBarHeight(getResources());
        navBarHeight = hasNavigationBar() ? BarDimens.getNavigationBarHeight(this, getResources()) : 0;

        // Starts as a strip of status bar height; expandPanel switches the height to MATCH_PARENT.
        // From Android O on, TYPE_APPLICATION_OVERLAY is the only overlay type apps may use, so
        // older devices get TYPE_SYSTEM_ERROR instead.
        statusBarParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                statusBarHeight,
                isOreoOrLater ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);

        statusBarParams.flags |= WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
        statusBarParams.flags |= WindowManager.LayoutParams.FLAG_SPLIT_TOUCH;
        statusBarParams.flags |= WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
        statusBarParams.userActivityTimeout = -1L;
        statusBarParams.gravity = Gravity.TOP;
        statusBarParams.y = 0;
        statusBarParams.x = 0;
        statusBarParams.setTitle("NotificationPanel");
        overlayPermitted = Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(this);

        if (navBarHeight != 0) {
            // With BOTTOM gravity a negative y moves the window down by its own height, and
            // FLAG_LAYOUT_NO_LIMITS lets it leave the usable area; for a 126 px bar the 126 px
            // scrim lands where the bar sits.
            scrimView = new ScrimView(this);
            scrimParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.FILL_PARENT,
                    navBarHeight,
                    !isOreoOrLater ? WindowManager.LayoutParams.TYPE_SYSTEM_ALERT : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSLUCENT);
            scrimParams.gravity = Gravity.BOTTOM;
            scrimParams.y = -navBarHeight;
            scrimParams.x = 0;
            // Attaches the scrim at once, subject to the checks in setWindowAttached.
            setWindowAttached(true);
        } else {
            scrimView = null;
            scrimParams = null;
        }

        // Without overlay permission, adding the probe window would fail, so it is skipped.
        if (overlayPermitted)
            addTouchTriggerView();

        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("useProductSans", false))
            FontUtils.loadProductSans(getApplicationContext());

        // createStatusBar calls registerLockscreenReceiver again after it reads
        // remove_on_lockscreen, replacing any receiver registered here.
        registerCloseDialogsReceiver();
        registerRebuildListener();
        registerLockscreenReceiver();
        registerExpandListener();
        createStatusBar();
    }

    /**
     * Inflates a fresh view tree on every call, so rebuildStatusBar can use it after removing the
     * old windows, and preferences are re-read each time. Notifications are loaded only if the new
     * view reports they are not loaded yet. Windows are added only with overlay permission;
     * otherwise the permission screen is opened.
     */
    private void createStatusBar() {
        if (debugEnabled) Log.d(logTag, "Updated layout");

        statusBarView = null;
        panelView = null;

        handleView = null;

        statusBarView = (StatusBarWindowView) LayoutInflater.from(this)
                .inflate(R.layout.super_status_bar, null, false);

        statusBarView.setFocusableInTouchMode(true);
        statusBarView.setNoMan(notificationCanceller);
        panelView = (NotificationPanelView) statusBarView.findViewById(R.id.notification_panel);
        panelView.setStatusBarHeight(statusBarHeight);
        panelView.contentView.setNavBarHeight(navBarHeight);
        panelView.setOnCollapsedListener(this);
        panelView.setVisibility(View.INVISIBLE);
        // Dim flags must be on statusBarParams before the addView calls below so the first attach
        // carries them.
        setDimEnabled(StatusBarWindowView.dimBehind);
        statusBarView.setScrimControllerWithNavbar(scrimView);
        if (!statusBarView.areNotificationsLoaded()) {
            // Failures are ignored here; onListenerConnected loads again if the view still reports
            // nothing loaded.
            try {
                statusBarView.loadNotifications(getActiveNotifications(), getCurrentRanking());
            } catch (Exception throwable) {
            }
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        carrierName = prefs.getString("custom_carrier_name", null);
        hideOnLockscreen = prefs.getBoolean("remove_on_lockscreen", false);
        hideInFullscreen = prefs.getBoolean("remove_in_fullscreen", false);
        // The handle is on by default from Android O and off below it.
        if (prefs.getBoolean("uses_handle", isOreoOrLater)) {
            // Any stored value other than "end" puts the handle at START; an unset value defaults
            // to "end".
            int gravity = prefs.getString("handle_position", "end").equals("end") ?
                    Gravity.END : Gravity.START;
            handleView = new DragHandleView(this);
            handleView.setup(panelView, gravity,
                    prefs.getBoolean("handle_vibrates", true), isOreoOrLater,
                    prefs.getInt("handle_color", Color.TRANSPARENT));

            // The handle window is 14 dp wide; its height (default 112 dp) and its distance from
            // the top (default 120 dp) come from preferences, since gravity combines the side with
            // TOP.
            WindowManager.LayoutParams paramsTrigger = new WindowManager.LayoutParams(
                    DpUtils.dpToPx(this, 14),
                    prefs.getInt("handle_height", DpUtils.dpToPx(this, 112)),
                    isOreoOrLater ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSLUCENT);
            paramsTrigger.gravity = gravity | Gravity.TOP;
            paramsTrigger.y = prefs.getInt("handle_y", DpUtils.dpToPx(this, 120));
            paramsTrigger.x = 0;

            if (Build.VERSION.SDK_INT < 23) {
                windowManager.addView(statusBarView, statusBarParams);
                windowManager.addView(handleView, paramsTrigger);
            } else if (Settings.canDrawOverlays(this)) {
                windowManager.addView(statusBarView, statusBarParams);
                windowManager.addView(handleView, paramsTrigger);
            } else {
                // Without permission neither window is added, yet the panel is still given the
                // handle below.
                requestOverlayPermission();
            }
            panelView.setDragHandle(handleView);
        } else {
            handleView = null;
            if (Build.VERSION.SDK_INT < 23) {
                windowManager.addView(statusBarView, statusBarParams);
            } else if (Settings.canDrawOverlays(this)) {
                windowManager.addView(statusBarView, statusBarParams);
            } else {
                requestOverlayPermission();
            }
        }
        // Re-registered now that hideOnLockscreen holds the current preference.
        registerLockscreenReceiver();
    }

    private void requestOverlayPermission() {
        // If the draw over permission is not available open the settings screen
        // to grant the permission.
        try {
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            // Falls back to the app's own permissions screen when no activity handles the settings
            // action.
            startActivity(new Intent(this, PermissionsActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    private void addTouchTriggerView() {
        // A zero-size window used only for its position: its layout changes when the system moves
        // it, and onTouchTriggerLayoutChange turns its top into an attach or detach call. If
        // addView throws IllegalArgumentException, no listener is added.
        WindowManager.LayoutParams triggerParams = new WindowManager.LayoutParams(
                isOreoOrLater ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        triggerParams.height = 0;
        triggerParams.width = 0;
        triggerParams.x = 0;
        triggerParams.y = 0;
        triggerParams.gravity = Gravity.TOP;
        touchTriggerView = new View(this);
        try {
            windowManager.addView(touchTriggerView, triggerParams);
            touchTriggerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    onTouchTriggerLayoutChange(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
                }
            });
        } catch (IllegalArgumentException e) {
        }
    }

    private void registerLockscreenReceiver() {
        // Nothing is registered unless public lockscreen mode or hide-on-lockscreen is on.
        if (!StatusBarWindowView.usesLockscreenPublicMode && !hideOnLockscreen)
            return;

        // Unregisters a previous receiver so repeated calls never leave two registered.
        if (lockscreenReceiver != null) {
            try {
                unregisterReceiver(lockscreenReceiver);
            } catch (IllegalArgumentException e) {
                // Ignore if the receiver was not registered
            } finally {
                lockscreenReceiver = null;
            }
        }

        keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);

        lockscreenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // Each of the three broadcasts re-checks the keyguard; screen-on while still
                    // locked takes this branch again, but removedForLockscreen prevents a second
                    // removeView.
                    if (keyguardManager.isKeyguardLocked()) {
                        if (hideOnLockscreen && !removedForLockscreen) {
                            windowManager.removeView(statusBarView);
                            removedForLockscreen = true;
                        }
                        statusBarView.setLockscreenPublicMode(true);
                    } else {
                        if (hideOnLockscreen && removedForLockscreen) {
                            windowManager.addView(statusBarView, statusBarParams);
                            removedForLockscreen = false;
                        }
                        statusBarView.setLockscreenPublicMode(false);
                    }
                } catch (Exception e) {
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(lockscreenReceiver, filter);
    }

    private void registerExpandListener() {
        // b is called with id 0 before the handler is passed to a under the same id; teardown
        // calls b(0) as well. Rebuild events use id 1.
        b.b.a.c.a().b(0);
        b.b.a.c.a().a(0, event -> onExpandEvent(event));
    }

    private void registerRebuildListener() {
        b.b.a.c.a().b(1);
        b.b.a.c.a().a(1, event -> rebuildStatusBar(event));
    }

    private void registerCloseDialogsReceiver() {
        closeDialogsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only a panel that is not INVISIBLE is collapsed, so a closed panel ignores these
                // broadcasts.
                if (panelView != null && panelView.getVisibility() != View.INVISIBLE) {
                    panelView.collapse(false, 1.0f);
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(closeDialogsReceiver, filter);
    }

    private void updateStatusBarLayout() {
        try {
            // updateViewLayout throws IllegalArgumentException for a view that is not attached,
            // such as one removed for the lockscreen or never added for lack of permission; that
            // case is ignored.
            windowManager.updateViewLayout(statusBarView, statusBarParams);
        } catch (IllegalArgumentException ignored) {
        }
    }

    private boolean hasNavigationBar() {
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics realMetrics = new DisplayMetrics();
        display.getRealMetrics(realMetrics);
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // Compares real display size with the app-usable size; a positive gap in width (side bar)
        // or height counts. With a real height of 2340 and a usable 2214, the gap is 126, so this
        // returns true.
        int heightDiff = realMetrics.heightPixels - metrics.heightPixels;
        return realMetrics.widthPixels - metrics.widthPixels > 0 || heightDiff > 0;
    }

    private void teardown() {
        sRunning = false;
        // Each window is removed in its own try, so a window that was never added does not stop
        // the rest; fields are cleared only after a successful removal.
        unregisterReceiver(closeDialogsReceiver);
        b.b.a.c.a().b(0);
        b.b.a.c.a().b(1);
        if (lockscreenReceiver != null) {
            unregisterReceiver(lockscreenReceiver);
            lockscreenReceiver = null;
        }
        try {
            windowManager.removeView(statusBarView);
            StatusBarWindowView.instance = null;
            statusBarView = null;
        } catch (IllegalArgumentException ignored) {
        }
        if (scrimView != null) {
            try {
                windowManager.removeView(scrimView);
                scrimView = null;
            } catch (IllegalArgumentException ignored) {
            }
        }
        windowAttached = false;
        if (touchTriggerView != null) {
            try {
                windowManager.removeView(touchTriggerView);
                touchTriggerView = null;
            } catch (IllegalArgumentException ignored) {
            }
        }
        if (handleView != null) {
            try {
                windowManager.removeView(handleView);
                handleView = null;
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    @Override
    public void onCollapsed() {
        // Reverses expandPanel: the window shrinks back to status bar height, becomes
        // non-focusable again and drops the outside-touch flag, and dimming is removed only when
        // it was enabled.
        if (statusBarView == null)
            return;
        panelView.setVisibility(View.INVISIBLE);
        // Shrink the window back to the status bar height while collapsed
        statusBarParams.height = statusBarHeight;
        statusBarParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        statusBarParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        if (dimEnabled)
            statusBarParams.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        updateStatusBarLayout();
    }

    final void onTouchTriggerLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // loc[1] is the probe's top edge in screen pixels.
        int[] loc = new int[2];
        v.getLocationOnScreen(loc);
        setWindowAttached(loc[1] != 0);
    }

    final void onExpandEvent(b.b.a.a_2 event) {
        // The event itself is unused; an already expanded panel is left alone. The window is made
        // full height and visible before expand(true) runs.
        if (panelView == null)
            return;
        if (!panelView.isExpanded()) {
            expandPanel();
            panelView.expand(true);
        }
    }

    public void showSnoozedNotification(NotificationEntry entry) {
        if (debugEnabled)
            Log.d(logTag, "onSnoozedNotificationPosted: " + entry);
        // Null entries are ignored.
        if (entry != null)
            statusBarView.addEntry(entry);
    }

    public void setCarrierName(String currentCarrierName) {
        // A non-empty custom carrier name from preferences wins over the passed name; if both are
        // empty or null, the network operator name is used. For example, a preference of "" and a
        // passed null show the operator name.
        if (carrierName != null && !carrierName.isEmpty())
            currentCarrierName = carrierName;
        if (panelView == null)
            return;
        String displayName = currentCarrierName;
        if (currentCarrierName == null || currentCarrierName.isEmpty()) {
            TelephonyManager telephonyManager =
                    (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            displayName = telephonyManager.getNetworkOperatorName();
        }
        panelView.setCarrierText(displayName);
    }

    @Override
    public void expandPanel() {
        if (statusBarView == null)
            return;
        // The window grows to full screen and becomes focusable, and FLAG_NOT_TOUCH_MODAL lets
        // touches outside it pass to other windows; with dimming on, FLAG_DIM_BEHIND makes the
        // 0.08 dimAmount apply.
        panelView.setVisibility(View.VISIBLE);
        statusBarParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        statusBarParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        statusBarParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        if (dimEnabled)
            statusBarParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        updateStatusBarLayout();
    }

    final void rebuildStatusBar(b.b.a.a_2 event) {
        // Only the panel and handle windows are rebuilt; the scrim and probe windows stay
        // attached.
        try {
            windowManager.removeView(statusBarView);
            statusBarView = null;
        } catch (IllegalArgumentException e) {
        }
        try {
            if (handleView != null) {
                windowManager.removeView(handleView);
            }
            handleView = null;
        } catch (IllegalArgumentException e) {
        }
        createStatusBar();
    }

    public BrightnessModeListener getBrightnessListener() {
        return brightnessListener;
    }

    final void refreshNotifications() {
        try {
            // Used as the delayed retry from onListenerConnected; a second failure shows a toast
            // instead of retrying again.
            statusBarView.loadNotifications(getActiveNotifications(), getCurrentRanking());
        } catch (Exception throwable) {
            Toast.makeText(this, "Couldn't connect to the notifications system. " +
                    "Please try a phone reboot.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (debugEnabled) Log.d(logTag, "onCreated");

        // onCreate can run before the listener connects, so sRunning keeps the later
        // onListenerConnected from initializing twice.
        if (!sRunning)
            initialize();
    }

    @Override
    public void onDestroy() {
        if (debugEnabled) Log.d(logTag, "onDestroyed");
        if (sRunning)
            teardown();
    }

    @Override
    public void onListenerConnected() {
        if (debugEnabled) Log.d(logTag, "onListenerConnected");
        // Initializes if needed, then loads notifications once. A SecurityException schedules one
        // retry after 3600 ms on the view's handler, and a NullPointerException is ignored.
        if (!sRunning)
            initialize();

        if (statusBarView == null || statusBarView.areNotificationsLoaded())
            return;
        try {
            statusBarView.loadNotifications(getActiveNotifications(), getCurrentRanking());
        } catch (NullPointerException ignored) {
        } catch (SecurityException se) {
            statusBarView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshNotifications();
                }
            }, 3600);
        }
    }

    @Override
    public void onListenerDisconnected() {
        if (debugEnabled) Log.d(logTag, "onListenerDisconnected");
        if (sRunning)
            teardown();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn, RankingMap ranking) {
        if (debugEnabled) Log.d(logTag, "onNotificationPosted: " + sbn);
        if (sbn != null) {
            // Notifications from the "android" package that carry a large icon are dropped; all
            // others go to the view with the current ranking.
            if (sbn.getPackageName().equals("android") && sbn.getNotification().largeIcon != null)
                return;
            statusBarView.addNotification(sbn, ranking);
        }
    }

    @Override
    public void onNotificationRankingUpdate(RankingMap ranking) {
        if (debugEnabled) Log.d(logTag, "onRankingUpdate");
        if (ranking != null)
            statusBarView.updateRanking(ranking);
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn, RankingMap ranking) {
        if (debugEnabled) Log.d(logTag, "onNotificationRemoved: " + sbn);
        // Removal is keyed by the notification's key, with the updated ranking passed along.
        if (sbn != null)
            statusBarView.removeNotification(sbn.getKey(), ranking);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (debugEnabled) Log.d(logTag, "onStartCommand");

        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    /**
     * Implemented by brightnessListener and handed out through getBrightnessListener; true selects
     * automatic brightness and false selects manual.
     */
    public interface BrightnessModeListener {
        void setBrightnessMode(boolean automatic);
    }

    /**
     * Lets views dismiss notifications without holding the listener service; the implementation is
     * notificationCanceller.
     */
    public interface NotificationCanceller {
        void cancelAllNotifications();

        void cancelNotificationByKey(String key);
    }
}
