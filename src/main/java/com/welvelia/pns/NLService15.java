/*
 * Runs as a notification listener that draws a replacement notification shade as overlay windows
 * on top of the system UI. On the first onCreate or onListenerConnected, initialize builds the
 * window parameters, an optional navigation-bar scrim and a zero-size layout probe, and registers
 * broadcast receivers and registry listeners. It then calls setupStatusBar, which inflates the
 * status-bar window and panel, loads the active notifications and attaches the window and an
 * optional drag handle. Posted, removed and re-ranked notifications are forwarded to that window,
 * and the panel's expand and collapse callbacks resize it between a status-bar strip and full
 * screen. The static initialized flag pairs initialize with teardown, and rebuildStatusBar
 * replaces only the status-bar window and handle.
 */
package com.welvelia.pns;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.z;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.welvelia.pns.activities.MainActivity;
import com.welvelia.pns.activities.PermissionsActivity;
import com.welvelia.pns.notificationpanel.DragHandle;
import com.welvelia.pns.notificationpanel.NotificationPanelView;
import com.welvelia.pns.notificationpanel.PanelView;
import com.welvelia.pns.notificationpanel.StatusBarWindowView;
import com.welvelia.pns.stack.ScrimView;
import com.welvelia.pns.stack.SnoozedNotification;

import java.lang.reflect.Field;

/**
 * Registers itself as the panel's collapse listener in setupStatusBar, so onPanelCollapsed and
 * onPanelExpanded both act on the same windowParams object that was used to add the window.
 */
public final class NLService15 extends NotificationListenerService implements PanelView.OnCollapsedListener {
    
    /**
     * Static, so it is shared by every instance of the service. initialize runs only while it is
     * false and teardown only while it is true, so whichever lifecycle callback comes first does
     * the work and the other skips it.
     */
    public static boolean initialized = false;
    
    /**
     * Handed to the status-bar window so its views can dismiss one notification by key or all of
     * them. A SecurityException from the platform is swallowed, so a failed dismissal simply does
     * nothing.
     */
    private NotificationCanceller notificationCanceller = new NotificationCanceller() {
        @Override
        public void cancelAll() {
            try {
                cancelAllNotifications();
            } catch (SecurityException e) {
            }
        }

        @Override
        public void cancelOne(String key) {
            try {
                cancelNotification(key);
            } catch (SecurityException e) {
            }
        }
    };
    
    /**
     * Writes the system brightness mode, then sets the overlay's screenBrightness to -1, which
     * stops the window overriding brightness so the screen follows the system value again.
     */
    private BrightnessCallback brightnessCallback = new BrightnessCallback() {
        @Override
        public void onBrightnessModeChanged(boolean isAuto) {
            Settings.System.putInt(getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE, isAuto ? Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC : Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            windowParams.screenBrightness = -1;
            windowManager.updateViewLayout(statusBarWindow, windowParams);
        }
    };

    private WindowManager windowManager;
    private StatusBarWindowView statusBarWindow;
    public NotificationPanelView panel;
    private ScrimView scrim;
    private DragHandle dragHandle;
    private WindowManager.LayoutParams windowParams;
    private WindowManager.LayoutParams scrimParams;
    /**
     * Zero-size overlay added by addLayoutProbe; onLayoutChanged reads its vertical position on
     * screen to decide whether the scrim is shown.
     */
    private View layoutProbeView;
    private int statusBarHeight;
    private int navBarHeight;
    private BroadcastReceiver systemDialogReceiver;
    private BroadcastReceiver userPresentReceiver;
    private KeyguardManager keyguardManager;
    private boolean removeOnLockscreen;
    private boolean removeInFullscreen;
    /**
     * True while the keyguard receiver has removed statusBarWindow; it keeps removal and re-adding
     * paired so the view is never removed or added twice in a row by that receiver.
     */
    private boolean hiddenForLockscreen = false;
    private String customCarrierName;
    /**
     * Records whether setScrimVisible last added its windows. With removeInFullscreen set it also
     * stands for the status-bar window, even when scrim is null.
     */
    private boolean scrimAdded = false;
    private boolean dimEnabled = false;
    /**
     * Computed once in initialize; below API 23 overlay permission is granted at install time, so
     * it is taken as true there.
     */
    private boolean overlayAllowed;
    
    private boolean debugLogs = true;
    private String logTag = "YES-nls";

    private final boolean isOreoOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;

    /**
     * Adds or removes the navigation-bar scrim and, when removeInFullscreen is set, the status-bar
     * window together with it. scrimAdded makes a repeated call with the same value do nothing.
     * Without a scrim the method still toggles the status-bar window when removeInFullscreen is
     * set. Window manager exceptions are swallowed.
     */
    private void setScrimVisible(boolean visible) {
        if(!overlayAllowed || (scrim == null && !removeInFullscreen))
            return;
        try {
            if (visible && !scrimAdded) {
                if(scrim != null)
                    windowManager.addView(scrim, scrimParams);
                scrimAdded = true;
                if (removeInFullscreen) {
                    windowManager.addView(statusBarWindow, windowParams);
                    // After the window is re-added the panel is told to refresh, since it was
                    // detached while hidden.
                    panel.refreshState();
                }
            } else if (!visible && scrimAdded) {
                if(scrim != null)
                    windowManager.removeView(scrim);
                scrimAdded = false;
                if (removeInFullscreen)
                    windowManager.removeView(statusBarWindow);
            }
        } catch (Exception e) {
            //probably removing a not-added view. ignore
        }
    }
    /**
     * Sets dimAmount to 0.08 or 0 and records dimEnabled, which the expand and collapse callbacks
     * read to decide whether to toggle FLAG_DIM_BEHIND. The remaining flags are applied through
     * vendor-specific LayoutParams members found by reflection. On devices lacking them the
     * reflective call throws and the catch swallows it, but dimAmount and dimEnabled were already
     * set, so dimming still works.
     */
    private void setDimmed(boolean dim) {
        if(windowParams == null)
            return;
        try {
            if(dim) {
                windowParams.dimAmount = 0.08f;
                dimEnabled = true;
                if (isSamsungDevice()) {
                    WindowManager.LayoutParams.class.getDeclaredMethod("semAddExtensionFlags", int.class).invoke(windowParams, 0x00000040);
                    WindowManager.LayoutParams.class.getDeclaredMethod("semAddPrivateFlags", int.class).invoke(windowParams, 0x00020000);
                } else {
                    Field samsungFlags = WindowManager.LayoutParams.class.getDeclaredField("samsungFlags");
                    // Each flag is OR-ed in with its own read-modify-write, so the second read
                    // already includes the first write.
                    samsungFlags.setInt(windowParams, samsungFlags.getInt(windowParams) | 0x00000040);
                    samsungFlags.setInt(windowParams, samsungFlags.getInt(windowParams) | 0x00020000);
                }
            } else {
                windowParams.dimAmount = 0;
                dimEnabled = false;
                if (isSamsungDevice()) {
                    WindowManager.LayoutParams.class.getDeclaredMethod("semClearExtensionFlags", int.class).invoke(windowParams, 0x00000040);
                    WindowManager.LayoutParams.class.getDeclaredMethod("semClearPrivateFlags", int.class).invoke(windowParams, 0x00020000);
                } else {
                    Field samsungFlags = WindowManager.LayoutParams.class.getDeclaredField("samsungFlags");
                    // Clearing mirrors the setting branch, AND-ing out each flag in turn.
                    samsungFlags.setInt(windowParams, samsungFlags.getInt(windowParams) & ~0x00000040);
                    samsungFlags.setInt(windowParams, samsungFlags.getInt(windowParams) & ~0x00020000);
                }
            }
        } catch (Exception e) {
            //no Samsung shenanigans for you
        }
    }
    // true when Build.VERSION has the SEM_INT field
    public static boolean isSamsungDevice() {
        // Catching Throwable turns any reflection failure, including the field being absent, into
        // false.
        try {
            return Build.VERSION.class.getField("SEM_INT") != null;
        } catch (Throwable e) {
            return false;
        }
    }

    private void initialize() {
        // The flag is set before any other work, so if a later step throws, the other lifecycle
        // callback still will not run initialize a second time.
        initialized = true;
        // From API 26 a foreground notification needs a channel; this low-importance channel id
        // "ps" is the one the startForeground notification below refers to.
        if (isOreoOrLater) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    "ps", getResources().getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_LOW
            ));
        }
        windowManager = ((WindowManager) getSystemService(WINDOW_SERVICE));
        statusBarHeight = com.welvelia.pns.system.SystemBars.getStatusBarHeight(getResources());
        // navBarHeight stays 0 when hasNavigationBar finds no gap between real and usable display
        // size, and that 0 means no scrim is created below.
        navBarHeight = hasNavigationBar() ? com.welvelia.pns.system.SystemBars.getNavigationBarHeight(this, getResources()) : 0;
        // The window starts as a full-width strip statusBarHeight tall pinned to the top; the
        // panel callbacks resize this same object between that height and MATCH_PARENT. App
        // overlays must use TYPE_APPLICATION_OVERLAY from API 26, while earlier versions use
        // TYPE_SYSTEM_ERROR.
        windowParams = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                statusBarHeight,
                isOreoOrLater ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        windowParams.flags |= WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
        windowParams.flags |= WindowManager.LayoutParams.FLAG_SPLIT_TOUCH;
        // Lets the shade appear over the keyguard; the keyguard receiver can still remove it when
        // removeOnLockscreen is set.
        windowParams.flags |= WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
        windowParams.userActivityTimeout = -1L;
        windowParams.gravity = Gravity.TOP;
        windowParams.y = 0;
        windowParams.x = 0;
        // Each overlay window gets its own new Binder token.
        windowParams.token = new Binder();
        windowParams.setTitle("NotificationPanel");
        overlayAllowed = Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(this);
        // A scrim exists only when a navigation bar was found. It is navBarHeight tall with bottom
        // gravity, and y = -navBarHeight moves it down by its own height, for example 126 px tall
        // at y -126; FLAG_LAYOUT_NO_LIMITS lets the window extend past the screen limits.
        if (navBarHeight != 0) {
            scrim = new ScrimView(this);
            scrimParams = new WindowManager.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    navBarHeight,
                    !isOreoOrLater ? WindowManager.LayoutParams.TYPE_SYSTEM_ALERT : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSLUCENT);
            scrimParams.gravity = Gravity.BOTTOM;
            scrimParams.y = -navBarHeight;
            scrimParams.x = 0;
            // The scrim is added right away; later probe layout changes hide or show it.
            setScrimVisible(true);
        } else {
            scrim = null;
            scrimParams = null;
        }
        // The probe is added only with overlay permission, since adding an overlay window without
        // it fails.
        if(overlayAllowed)
            addLayoutProbe();

        if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("useProductSans", false))
            com.welvelia.pns.util.FontHelper.applyProductSans(getApplicationContext());

        registerDialogReceiver();
        registerRebuildListener();
        // setupStatusBar calls this again after reading removeOnLockscreen from preferences; the
        // method unregisters any earlier receiver first, so the second call replaces the first
        // instead of stacking them.
        registerKeyguardReceiver();
        registerExpandListener();
        setupStatusBar();
        // The foreground notification uses id 10, the "ps" channel id, and a PendingIntent that
        // opens MainActivity; its priority is LOW from API 26 and MIN before that.
        startForeground(10, new z.c_2(this, "ps")
                .a(R.drawable.ic_settings)
                .b(isOreoOrLater ? Notification.PRIORITY_LOW : Notification.PRIORITY_MIN)
                .a(PendingIntent.getActivity(this, 10, new Intent(this, MainActivity.class), 0))
                .a(new z.b_2().b("Running").a("Power Shade"))
                .a());
    }
    
    /**
     * Builds a fresh status-bar window and attaches it; initialize and rebuildStatusBar both call
     * it, the latter after removing the old window and handle. Preferences are read on every call,
     * so a rebuild picks up changed settings. Without overlay permission nothing is attached and
     * the permission screen is opened, leaving statusBarWindow set but detached, which the removal
     * and update paths handle by catching IllegalArgumentException.
     */
    private void setupStatusBar() {
        if(debugLogs)
            Log.d(logTag, "Updated layout");
        statusBarWindow = null;
        panel = null;
        dragHandle = null;
        statusBarWindow = (StatusBarWindowView) LayoutInflater.from(this).inflate(R.layout.super_status_bar, null, false);
        statusBarWindow.setFocusableInTouchMode(true);
        statusBarWindow.setNoMan(notificationCanceller);
        panel = (NotificationPanelView) statusBarWindow.findViewById(R.id.notification_panel);
        panel.setStatusBarHeight(statusBarHeight);
        panel.notificationStack.setNavBarHeight(navBarHeight);
        panel.setOnCollapsedListener(this);
        // The panel starts hidden while the window is still status-bar height; onPanelExpanded
        // makes it visible.
        panel.setVisibility(View.INVISIBLE);
        // Applies the static dimBehind setting of StatusBarWindowView on every build, since
        // windowParams is reused across rebuilds.
        setDimmed(StatusBarWindowView.dimBehind);
        try {
            statusBarWindow.setNotifications(getActiveNotifications(), getCurrentRanking());
        } catch (Exception e) {
            // do nothing, will be called again from connect
        }
        statusBarWindow.setScrimControllerWithNavbar(scrim);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // A non-empty value here overrides every carrier name later passed to setCarrierName.
        customCarrierName = sp.getString("custom_carrier_name", null);
        removeOnLockscreen = sp.getBoolean("remove_on_lockscreen", false);
        removeInFullscreen = sp.getBoolean("remove_in_fullscreen", false);

        // The drag handle defaults to on from API 26 and off below it. Any handle_position other
        // than "end" puts the handle on the start edge.
        if (sp.getBoolean("uses_handle", isOreoOrLater)) {
            int handleGravity = sp.getString("handle_position", "end").equals("end") ? Gravity.END : Gravity.START;
            dragHandle = new DragHandle(this);
            dragHandle.setup(panel,
                    handleGravity,
                    sp.getBoolean("handle_vibrates",true),
                    isOreoOrLater,
                    sp.getInt("handle_color", Color.TRANSPARENT));

            // The handle window is 14 dp wide, while its height and vertical offset come from
            // preferences, defaulting to 112 dp and 120 dp, anchored to the top of the chosen
            // edge.
            WindowManager.LayoutParams dragHandleWindowParams = new WindowManager.LayoutParams(
                    com.welvelia.pns.util.DisplayUnits.dpToPx(this, 14),
                    sp.getInt("handle_height", com.welvelia.pns.util.DisplayUnits.dpToPx(this, 112)),
                    isOreoOrLater ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            dragHandleWindowParams.gravity = handleGravity | Gravity.TOP;
            dragHandleWindowParams.token = new Binder();
            dragHandleWindowParams.y = sp.getInt("handle_y", com.welvelia.pns.util.DisplayUnits.dpToPx(this, 120));
            dragHandleWindowParams.x = 0;

            // Both windows are attached only when overlays are allowed, which is always the case
            // below API 23; otherwise the permission screen is requested and neither window is
            // added.
            if (Build.VERSION.SDK_INT < 23) {
                windowManager.addView(statusBarWindow, windowParams);
                windowManager.addView(dragHandle, dragHandleWindowParams);
            } else {
                if (Settings.canDrawOverlays(this)) {
                    windowManager.addView(statusBarWindow, windowParams);
                    windowManager.addView(dragHandle, dragHandleWindowParams);

                } else
                    requestOverlayPermission();
            }
            // The panel gets the handle even when the handle window was not attached.
            panel.setDragHandle(dragHandle);
        } else  {
            dragHandle = null;
            if (Build.VERSION.SDK_INT < 23) {
                windowManager.addView(statusBarWindow, windowParams);
            } else {
                if (Settings.canDrawOverlays(this)) {
                    windowManager.addView(statusBarWindow, windowParams);
                } else
                    requestOverlayPermission();
            }
        }
        registerKeyguardReceiver();
    }

    /**
     * Opens the system overlay-permission screen for this package; a service needs
     * FLAG_ACTIVITY_NEW_TASK to start an activity. If no activity handles that action, the app's
     * own PermissionsActivity is shown.
     */
    private void requestOverlayPermission() {
        try {
            startActivity(new Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName()))
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(this, PermissionsActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
    
    /**
     * Adds an invisible 0 by 0 overlay pinned at the top; its layout changes reach onLayoutChanged
     * through ProbeLayoutListener.
     */
    private void addLayoutProbe() {
        WindowManager.LayoutParams probeParams = new WindowManager.LayoutParams(
                isOreoOrLater ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                40,
                PixelFormat.TRANSLUCENT);
        probeParams.height = 0;
        probeParams.width = 0;
        probeParams.x = 0;
        probeParams.y = 0;
        probeParams.token = new Binder();
        probeParams.gravity = Gravity.TOP;
        layoutProbeView = new View(this);
        windowManager.addView(layoutProbeView, probeParams);
        layoutProbeView.addOnLayoutChangeListener(new ProbeLayoutListener(this));
    }

    /**
     * Does nothing unless lockscreen public mode or removeOnLockscreen is on. Otherwise it
     * replaces any earlier receiver and, on user present, screen off and screen on, asks
     * KeyguardManager whether the keyguard is locked. When removeOnLockscreen is set it removes or
     * re-adds the status-bar window, then passes the locked state to setLockscreenPublicMode.
     */
    private void registerKeyguardReceiver() {
        if (!(StatusBarWindowView.lockscreenPublicModeEnabled || removeOnLockscreen))
            return;
        if (userPresentReceiver != null) {
            try {
                unregisterReceiver(userPresentReceiver);
            } catch (IllegalArgumentException e) {
                //already removed
            } finally {
                // Cleared in finally so a receiver that was already unregistered is still dropped
                // before the new one is made.
                userPresentReceiver = null;
            }
        }
        keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        userPresentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    if (keyguardManager.isKeyguardLocked()) {
                        // Screen off followed by screen on while still locked arrives twice as
                        // locked; hiddenForLockscreen makes the second one skip the removal.
                        if (removeOnLockscreen && !hiddenForLockscreen) {
                            windowManager.removeView(statusBarWindow);
                            hiddenForLockscreen = true;
                        }
                        statusBarWindow.setLockscreenPublicMode(true);
                    } else {
                        if (removeOnLockscreen && hiddenForLockscreen) {
                            windowManager.addView(statusBarWindow, windowParams);
                            hiddenForLockscreen = false;
                        }
                        statusBarWindow.setLockscreenPublicMode(false);
                    }
                } catch (Exception e) {
                    // can't remove the view. already removed
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(userPresentReceiver, intentFilter);
    }
    
    /**
     * The registry slot is cleared before registering, so repeated initialize calls leave one
     * expand listener in slot 0; teardown clears the slot again.
     */
    private void registerExpandListener() {
        event.listener.registry.ListenerRegistry.getInstance().unregister(0);
        ExpandPanelListener expandListener = new ExpandPanelListener(this);
        event.listener.registry.ListenerRegistry.getInstance().register(0, expandListener);
    }

    /**
     * Slot 1 holds the rebuild listener, managed the same way as slot 0.
     */
    private void registerRebuildListener() {
        event.listener.registry.ListenerRegistry.getInstance().unregister(1);
        RebuildLayoutListener rebuildListener = new RebuildLayoutListener(this);
        event.listener.registry.ListenerRegistry.getInstance().register(1, rebuildListener);
    }
    
    /**
     * Collapses the panel when the system asks dialogs to close or the screen turns off, skipping
     * the call when the panel is already hidden.
     */
    private void registerDialogReceiver() {
        systemDialogReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (panel != null && panel.getVisibility() != View.INVISIBLE)
                    panel.collapse(false, 1.0f);
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(systemDialogReceiver, filter);
    }
    
    /**
     * IllegalArgumentException means the window is not attached, for example while hidden for the
     * lockscreen or in fullscreen; the change then stays in windowParams and takes effect when the
     * window is next added with it.
     */
    private void updateStatusBarLayout() {
        try {
            windowManager.updateViewLayout(statusBarWindow, windowParams);
        } catch (IllegalArgumentException e) {
            //not attached to the window manager, ignore
        }
    }

    /**
     * Compares the full real display size with the size available to apps, and any gap in width or
     * height counts as a navigation bar. For example, a real height of 2340 against a usable
     * height of 2214 leaves a 126 px gap and returns true; a side bar in landscape shows up as a
     * width gap.
     */
    private boolean hasNavigationBar() {

        Display display = windowManager.getDefaultDisplay();

        DisplayMetrics realDisplayMetrics = new DisplayMetrics();
        display.getRealMetrics(realDisplayMetrics);
        int realHeight = realDisplayMetrics.heightPixels;
        int realWidth = realDisplayMetrics.widthPixels;

        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        int displayHeight = displayMetrics.heightPixels;
        int displayWidth = displayMetrics.widthPixels;

        return (realWidth - displayWidth) > 0 || (realHeight - displayHeight) > 0;
    }
    
    /**
     * Reverses initialize: it clears the static flag, unregisters receivers and both registry
     * slots, and removes each overlay window. Each field is nulled in finally, so a window that
     * was already detached does not stop the remaining cleanup, and StatusBarWindowView.instance
     * is cleared too.
     */
    private void teardown() {
        initialized = false;
        unregisterReceiver(systemDialogReceiver);
        event.listener.registry.ListenerRegistry.getInstance().unregister(0);
        event.listener.registry.ListenerRegistry.getInstance().unregister(1);
        if (userPresentReceiver != null) {
            unregisterReceiver(userPresentReceiver);
            userPresentReceiver = null;
        }
        try {
            windowManager.removeView(statusBarWindow);
        } catch (IllegalArgumentException e) {
            //already removed from window manager
        } finally {
            StatusBarWindowView.instance = null;
            statusBarWindow = null;
        }
        try {
            if(scrim != null)
                windowManager.removeView(scrim);
        } catch (IllegalArgumentException e) {
            //already removed from window manager
        } finally {
            scrim = null;
            scrimAdded = false;
        }
        try {
            if(layoutProbeView != null)
                windowManager.removeView(layoutProbeView);
        } catch (IllegalArgumentException e) {
            //already removed from window manager
        } finally {
            layoutProbeView = null;
        }
        try {
            if(dragHandle != null)
                windowManager.removeView(dragHandle);
        } catch (IllegalArgumentException e) {
            //already removed (just in case)
        } finally {
            dragHandle = null;
        }
    }
    
    // panel listener callbacks
    @Override
    public void onPanelCollapsed() {
        // Returns early when no window exists, as after teardown or partway through a rebuild.
        if (statusBarWindow == null)
            return;
        // Shrinks the window back to the status-bar strip and makes it non-focusable again,
        // dropping FLAG_DIM_BEHIND when dimming is enabled, so the apps underneath get their input
        // back.
        panel.setVisibility(View .INVISIBLE);
        windowParams.height = statusBarHeight;
        windowParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        windowParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        if(dimEnabled)
            windowParams.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        updateStatusBarLayout();
    }

    final void onLayoutChanged(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // A probe at y 0 hides the scrim, together with the status-bar window when
        // removeInFullscreen is set; any other y, such as 63, shows them.
        setScrimVisible(v.getLocationOnScreen()[1] != 0);
    }

    final void onPanelStateChanged(event.listener.registry.Event state) {
        // Ignores the event contents. The window is resized to full screen by onPanelExpanded
        // before expand is called, so the panel has its full area when it starts expanding.
        if (panel != null && !panel.isExpanded()) {
            onPanelExpanded();
            panel.expand(true);
        }
    }

    public void postSnoozedNotification(SnoozedNotification snoozedNotification) {
        if(debugLogs)
            Log.d(logTag, "onSnoozedNotificationPosted: " + snoozedNotification);
        // Null entries are ignored; statusBarWindow must already be built, between setupStatusBar
        // and teardown.
        if (snoozedNotification != null)
            statusBarWindow.addSnoozedNotification(snoozedNotification);
    }

    public void setCarrierName(String carrier) {
        // Priority is a non-empty custom name first, then the given carrier, then
        // TelephonyManager's network operator name. For example, an empty custom name and a null
        // carrier fall through to getNetworkOperatorName. Nothing happens before the panel exists.
        if(customCarrierName != null && !customCarrierName.isEmpty())
            carrier = customCarrierName;
        if (panel == null)
            return;
        if(carrier == null || carrier.isEmpty()) {
            carrier = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getNetworkOperatorName();
        }
        panel.setCarrierText(carrier);
    }
    
    @Override
    public void onPanelExpanded() {
        if (statusBarWindow == null)
            return;
        // Grows the window to MATCH_PARENT, lets it take focus and sets FLAG_NOT_TOUCH_MODAL so
        // touches outside it still reach the windows behind; it dims behind only when setDimmed
        // enabled dimming.
        panel.setVisibility(View.VISIBLE);
        windowParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        windowParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        windowParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        if(dimEnabled)
            windowParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        updateStatusBarLayout();
    }

    final void rebuildStatusBar(event.listener.registry.Event state) {
        // Only the status-bar window and drag handle are replaced; the scrim, probe, receivers and
        // registry listeners stay in place. A removal failure means the view was already detached,
        // and the fields are nulled in finally either way before setupStatusBar builds them again.
        try {
            windowManager.removeView(statusBarWindow);
            statusBarWindow = null;
        } catch (IllegalArgumentException e) {
            // already removed
        } finally {
            statusBarWindow = null;
        }
        try {
            if(dragHandle != null)
                windowManager.removeView(dragHandle);
            dragHandle = null;
        } catch (IllegalArgumentException e) {
            // already removed
        } finally {
            dragHandle = null;
        }
        setupStatusBar();
    }

    public BrightnessCallback getBrightnessCallback() {
        return brightnessCallback;
    }

    /**
     * Reloads every active notification and the current ranking into the window; if that throws, a
     * long toast asks the user to reboot instead.
     */
    final void refreshActiveNotifications() {
        try {
            statusBarWindow.setNotifications(getActiveNotifications(), getCurrentRanking());
        } catch (Exception e) {
            Toast.makeText(this, "Couldn't connect to the notifications system. Please try a phone reboot.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Lets the status-bar window dismiss notifications by key or all at once through the service's
     * listener calls.
     */
    public interface NotificationCanceller {
        void cancelAll();

        void cancelOne(String key);
    }


    public interface BrightnessCallback {
        void onBrightnessModeChanged(boolean isAuto);
    }
    
    /**
     * onCreate and onListenerConnected can both initialize; the static flag makes only the first
     * of them do it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        if(debugLogs)
            Log.d(logTag, "onCreated");
        if (!initialized)
            initialize();
    }
    
    @Override
    public void onDestroy() {
        if(debugLogs)
            Log.d(logTag, "onDestroyed");
        if (initialized)
            teardown();
    }
    
    /**
     * Loads the current notifications once the listener is bound. A SecurityException schedules a
     * RefreshNotificationsRunnable 3600 ms later on the window's message queue, while a
     * NullPointerException is ignored.
     */
    @Override
    public void onListenerConnected() {
        if(debugLogs)
            Log.d(logTag, "onListenerConnected");
        if (!initialized)
            initialize();
        if (statusBarWindow != null) {
            try {
                statusBarWindow.setNotifications(getActiveNotifications(), getCurrentRanking());
            } catch (NullPointerException e) {
                // ignore
            } catch (SecurityException se) {
                statusBarWindow.postDelayed(new RefreshNotificationsRunnable(this), 3600);
            }
        }
    }
    
    @Override
    public void onListenerDisconnected() {
        // Teardown clears the static flag, so a later onListenerConnected runs initialize again.
        if(debugLogs)
            Log.d(logTag, "onListenerDisconnected");
        if (initialized)
            teardown();
    }
    
    @Override
    public void onNotificationPosted(StatusBarNotification sbn, NotificationListenerService.RankingMap ranking) {
        if(debugLogs)
            Log.d(logTag, "onNotificationPosted: " + sbn);
        if(sbn == null) {
            return;
        }
        // Skips this app's own notifications, which include the foreground notification, and
        // notifications from the "android" package that carry a large icon; everything else goes
        // to the status-bar window along with the ranking.
        final String pkg = sbn.getPackageName();
        boolean systemWithLargeIcon = pkg.equals("android") && sbn.getNotification().largeIcon != null;
        if (systemWithLargeIcon || pkg.equals("com.welvelia.pns"))
            return;
        statusBarWindow.addNotification(sbn, ranking);
    }
    
    @Override
    public void onNotificationRankingUpdate(NotificationListenerService.RankingMap ranking) {
        if(debugLogs)
            Log.d(logTag, "onRankingUpdate");
        // A null ranking is ignored, so the window keeps its previous order.
        if(ranking == null) {
            return;
        }
        statusBarWindow.updateRanking(ranking);
    }
    
    @Override
    public void onNotificationRemoved(StatusBarNotification sbn, NotificationListenerService.RankingMap ranking) {
        if(debugLogs)
            Log.d(logTag, "onNotificationRemoved: " + sbn);
        if(sbn == null) {
            return;
        }
        // Removal is by key, together with the ranking that follows the removal.
        statusBarWindow.removeNotification(sbn.getKey(), ranking);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(debugLogs)
            Log.d(logTag, "onStartCommand");
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }
}
