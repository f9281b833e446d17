/*
 * Runs a custom notification shade as overlay windows on top of a NotificationListenerService.
 * initWindows runs once per process, guarded by the static isRunning flag, from onCreate or
 * onListenerConnected. It builds the shared panelParams, an optional navigation-bar scrim and a
 * zero-size layout probe, registers the receivers and CallbackStorage callbacks, and calls
 * inflatePanel to attach the status bar window and optional drag handle. The listener callbacks
 * forward posted and removed notifications and ranking changes to statusBarWindow. Expand and
 * collapse events resize the single panel window between status-bar height and full screen.
 * tearDown undoes the setup when the service is destroyed or the listener disconnects.
 */
package com.welvelia.pns;

import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Binder;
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
import android.view.WindowManager.LayoutParams;
import android.widget.Toast;

import app.callbacks.storage.CallbackStorage;
import app.callbacks.storage.StorageCallback;

import com.welvelia.pns.activities.PermissionsActivity;
import com.welvelia.pns.display.ResourceUtils;
import com.welvelia.pns.notificationpanel.DragHandleView;
import com.welvelia.pns.notificationpanel.NotificationPanelView;
import com.welvelia.pns.notificationpanel.PanelView;
import com.welvelia.pns.notificationpanel.StatusBarWindowView;
import com.welvelia.pns.stack.NotificationEntry;
import com.welvelia.pns.stack.ScrimView;
import com.welvelia.pns.util.DimensionUtils;
import com.welvelia.pns.util.FontHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Receives panel collapse and expand events through PanelView.OnCollapsedListener and turns them
 * into window size and flag changes on panelParams.
 */
public class NLService17 extends NotificationListenerService implements PanelView.OnCollapsedListener {
    /**
     * Static, so it is shared by every instance in the process. It is set true at the start of
     * initWindows and false in tearDown, and it keeps setup and teardown from running twice.
     */
    public static boolean isRunning = false;
    // Views
    public NotificationPanelView panelView;
    private DragHandleView dragHandleView;
    private View dummyView;
    private ScrimView scrimView;
    /**
     * Height of the collapsed panel window, and the initial height of panelParams.
     */
    private int statusBarHeight;
    /**
     * Zero when hasNavigationBar finds no inset. A zero value means no scrim window is created.
     */
    private int navBarHeight;
    /**
     * Computed once in initWindows. When false, the layout probe is never added and
     * setWindowsAttached does nothing.
     */
    private boolean overlayAllowed;
    // Get these from the preferences
    private String customCarrierName;
    /**
     * This field and the next one are read from preferences in inflatePanel, so they only take
     * effect after the first inflation.
     */
    private boolean removeOnLockscreen;
    private boolean removeInFullscreen;
    // Window params
    private WindowManager windowManager;
    private KeyguardManager keyguardManager;
    /**
     * Replaced on every inflatePanel call, and set to null while the window is torn down or being
     * rebuilt.
     */
    private StatusBarWindowView statusBarWindow;
    /**
     * panelParams is shared by the panel window, the brightness listener and the expand and
     * collapse handlers, so a change made by any of them is pushed through updateViewLayout.
     */
    private LayoutParams panelParams, scrimParams;
    private BroadcastReceiver lockscreenReceiver, closeDialogsReceiver;
    /**
     * Tracks whether the scrim, and the panel window when removeInFullscreen is set, are currently
     * added. This lets repeated attach or detach requests be skipped.
     */
    private boolean windowsAttached = false;
    /**
     * Set while the panel window has been removed for the keyguard, so the receiver removes it and
     * adds it back only once each.
     */
    private boolean hiddenForLockscreen = false;
    /**
     * Records whether setDimBehind turned dimming on. Expand and collapse only toggle
     * FLAG_DIM_BEHIND when this is true.
     */
    private boolean blurApplied = false;
    // Logging, for debug
    private boolean debugLogging = false;
    private String logTag = "YES-nls";
    /**
     * From API 26, overlays must use TYPE_APPLICATION_OVERLAY. This flag picks that type or the
     * older system window types.
     */
    private final boolean isOreoOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    /**
     * Handed to statusBarWindow through setNoMan. A SecurityException from the listener cancel
     * calls is swallowed, so a failed cancel leaves the panel as it is.
     */
    private NotificationCanceller notificationCanceller = new NotificationCanceller() {
        @Override
        public void cancelAll() {
            try {
                cancelAllNotifications();
            } catch (SecurityException ignored) {
            }
        }

        @Override
        public void cancel(String key) {
            try {
                cancelNotification(key);
            } catch (SecurityException ignored) {
            }
        }
    };
    /**
     * Writes the global brightness mode, then resets the window's brightness override.
     */
    private BrightnessModeListener brightnessListener = new BrightnessModeListener() {
        @Override
        public void setBrightnessMode(boolean automatic) {
            Settings.System.putInt(
                    getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE,
                    automatic ? Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC : Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL
            );
            // A value of -1 means the window has no brightness override and follows the system
            // level. updateViewLayout applies it to the attached panel window.
            panelParams.screenBrightness = -1f;

            windowManager.updateViewLayout(statusBarWindow, panelParams);
        }
    };

    /**
     * Adds or removes the scrim window, plus the panel window when removeInFullscreen is set,
     * depending on the probe position.
     */
    private void setWindowsAttached(boolean attach) {
        // Can't open system overlays or we have nothing to attach, return
        if (!overlayAllowed || (scrimView == null && !removeInFullscreen)) {
            return;
        }
        try {
            // Acts only on a change of state, so layout callbacks that repeat the same answer are
            // no-ops.
            if (attach && !windowsAttached) {
                if (scrimView != null)
                    windowManager.addView(scrimView, scrimParams);
                windowsAttached = true;
                if (removeInFullscreen) {
                    windowManager.addView(statusBarWindow, panelParams);
                    // Re-adding creates a new window for the same view, and panelView is told so
                    // it can restore itself.
                    panelView.onReattached();
                }
            } else if (!attach && windowsAttached) {
                if (scrimView != null)
                    windowManager.removeView(scrimView);
                windowsAttached = false;
                if (removeInFullscreen) {
                    windowManager.removeView(statusBarWindow);
                }
            }
        }
        catch (Exception ignored) {
        }
    }

    /**
     * Turns dimming behind the panel on or off, through vendor extension methods when
     * isSamsungDevice is true and otherwise through a reflected samsungFlags field.
     */
    private void setDimBehind(boolean blur) {
        if (panelParams == null)
            return;
        try {
            if (blur) {
                // On this path, blurApplied is set only after both reflective calls succeed.
                if (isSamsungDevice()) {
                    Method semAddExtensionFlags = LayoutParams.class.getDeclaredMethod("semAddExtensionFlags", int.class);
                    semAddExtensionFlags.invoke(panelParams, 64);
                    Method semAddFlags = LayoutParams.class.getDeclaredMethod("semAddPrivateFlags", int.class);
                    semAddFlags.invoke(panelParams, 0x20000);
                    panelParams.dimAmount = 0.08f;
                    blurApplied = true;
                } else {
                    // dimAmount and blurApplied are set before the field lookup, so they stay set
                    // even if samsungFlags does not exist and the lookup throws.
                    panelParams.dimAmount = 0.08f;
                    blurApplied = true;
                    Field samsungFlags = LayoutParams.class.getDeclaredField("samsungFlags");
                    samsungFlags.setInt(panelParams, samsungFlags.getInt(panelParams) | 0x40);
                    samsungFlags.setInt(panelParams, samsungFlags.getInt(panelParams) | 0x20000);
                }
            } else {
                // Dimming is reset before any reflection, so the plain dim amount is cleared even
                // when the flag calls fail.
                panelParams.dimAmount = 0f;
                blurApplied = false;
                if (isSamsungDevice()) {
                    Method semClearExtensionFlags = LayoutParams.class.getDeclaredMethod("semClearExtensionFlags", int.class);
                    semClearExtensionFlags.invoke(panelParams, 64);
                } else {
                    Field samsungFlags = LayoutParams.class.getDeclaredField("samsungFlags");
                    samsungFlags.setInt(panelParams, samsungFlags.getInt(panelParams) & ~0x40);
                    samsungFlags.setInt(panelParams, samsungFlags.getInt(panelParams) & ~0x20000);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Detects the vendor platform by the presence of Build.VERSION.SEM_INT. getField throws when
     * the field is absent, which gives false. A successful lookup never returns null, so it gives
     * true.
     */
    public static boolean isSamsungDevice() {
        try {
            Field field = Build.VERSION.class.getField("SEM_INT");
            return field != null;
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * The order matters here. windowManager must be set before hasNavigationBar uses it, and the
     * receivers and callbacks are registered before inflatePanel builds the views they act on.
     */
    private void initWindows() {
        isRunning = true;
        // Window stuff
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        statusBarHeight = ResourceUtils.getStatusBarHeight(getResources());
        // If no navigation bar is detected, navBarHeight stays 0 and the scrim branch below is
        // skipped.
        navBarHeight = hasNavigationBar() ? ResourceUtils.getNavigationBarHeight(this, getResources()) : 0;
        // The main panel
        panelParams = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                statusBarHeight, // Use status bar height temporarily
                isOreoOrLater ? LayoutParams.TYPE_APPLICATION_OVERLAY : LayoutParams.TYPE_SYSTEM_ERROR,
                LayoutParams.FLAG_NOT_FOCUSABLE | // Don't take input focus
                        LayoutParams.FLAG_LAYOUT_IN_SCREEN, // Lay out within the entire screen
                PixelFormat.TRANSLUCENT);

        panelParams.flags |= LayoutParams.FLAG_HARDWARE_ACCELERATED; // Enable hardware acceleration
        panelParams.flags |= LayoutParams.FLAG_SPLIT_TOUCH;
        panelParams.flags |= LayoutParams.FLAG_SHOW_WHEN_LOCKED;
        panelParams.userActivityTimeout = -1L;
        panelParams.gravity = Gravity.TOP;
        panelParams.y = 0;
        panelParams.x = 0;
        // Each overlay window gets its own fresh Binder as its token.
        panelParams.token = new Binder();
        panelParams.setTitle("NotificationPanel");
        // Overlay permission can only be checked from API 23. Below that, the check is skipped and
        // overlays are assumed allowed.
        overlayAllowed = Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(this);

        // The scrim exists only when a navigation bar was detected, and it is attached right away
        // through setWindowsAttached.
        if (navBarHeight != 0) {
            scrimView = new ScrimView(this);
            scrimParams = new LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    navBarHeight,
                    isOreoOrLater ? LayoutParams.TYPE_APPLICATION_OVERLAY : LayoutParams.TYPE_SYSTEM_ALERT,
                    LayoutParams.FLAG_NOT_FOCUSABLE | // Don't take input focus
                            LayoutParams.FLAG_NOT_TOUCH_MODAL | // Allows pass through touches
                            LayoutParams.FLAG_LAYOUT_NO_LIMITS, // Allows to place outside screen bounds
                    PixelFormat.TRANSLUCENT);
            scrimParams.gravity = Gravity.BOTTOM;
            // With BOTTOM gravity, a negative y moves the window down. For example, a 126 px bar
            // gives y = -126, which pushes the window its own height past the bottom edge.
            // FLAG_LAYOUT_NO_LIMITS permits this.
            scrimParams.y = -navBarHeight;
            scrimParams.x = 0;
            setWindowsAttached(true);
        } else {
            scrimView = null;
            scrimParams = null;
        }
        // The probe window is added only with overlay permission, because addView would fail
        // without it.
        if (overlayAllowed)
            addLayoutListenerView();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // The custom font is applied before inflatePanel, so the inflated views pick it up.
        if (sharedPreferences.getBoolean("useProductSans", false)) {
            FontHelper.applyCustomFont(getApplicationContext());
        }
        // registerLockscreenReceiver runs here and again at the end of inflatePanel. The later
        // call sees the preferences that inflatePanel has just read.
        registerCloseDialogsReceiver();
        registerPanelCallback();
        registerLockscreenReceiver();
        registerStatusBarCallback();
        inflatePanel(); // Init the UI
    }

    /**
     * Builds the panel view tree and attaches its windows. It runs once from initWindows and again
     * each time the CallbackStorage key 0 callback fires.
     */
    private void inflatePanel() {
        if (debugLogging)
            Log.d(logTag, "Updated layout");
        statusBarWindow = null;
        panelView = null;
        dragHandleView = null;
        // The actual panel
        statusBarWindow = (StatusBarWindowView) LayoutInflater.from(this).inflate(R.layout.super_status_bar, null, false);
        statusBarWindow.setFocusableInTouchMode(true);

        statusBarWindow.setNoMan(notificationCanceller);
        // The panel inside the root view
        panelView = (NotificationPanelView) statusBarWindow.findViewById(R.id.notification_panel);
        // Set the status bar height
        panelView.setStatusBarHeight(statusBarHeight);
        panelView.stackScroller.setNavBarHeight(navBarHeight);
        // Get notified when the panel collapses or expands
        panelView.setOnCollapsedListener(this);
        // Set panel to be invisible initially
        panelView.setVisibility(View.INVISIBLE);
        // Dimming follows the static StatusBarWindowView.useBlur setting at each inflation.
        setDimBehind(StatusBarWindowView.useBlur);
        statusBarWindow.setScrimControllerWithNavbar(scrimView);

        // Failures here are swallowed. onListenerConnected performs the same load later if
        // notifications are still not loaded.
        if (!statusBarWindow.hasNotificationsLoaded()) {
            try {
                statusBarWindow.loadNotifications(getActiveNotifications(), getCurrentRanking());
            } catch (Exception ignored) {
            }
        }
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        customCarrierName = sharedPreferences.getString("custom_carrier_name", null);
        removeOnLockscreen = sharedPreferences.getBoolean("remove_on_lockscreen", false);
        removeInFullscreen = sharedPreferences.getBoolean("remove_in_fullscreen", false);
        // Add the drag handle view
        if (sharedPreferences.getBoolean("uses_handle", isOreoOrLater)) {
            // Any stored value other than "end" places the handle at the start edge.
            int gravity = sharedPreferences.getString("handle_position", "end").equals("end") ? Gravity.END : Gravity.START;
            dragHandleView = new DragHandleView(this);
            dragHandleView.setup(
                    panelView, gravity,
                    sharedPreferences.getBoolean("handle_vibrates", true),
                    isOreoOrLater,
                    sharedPreferences.getInt("handle_color", 0));
            // Create the handle window
            LayoutParams handleParams = new LayoutParams(
                    DimensionUtils.dpToPx(this, 14),
                    sharedPreferences.getInt("handle_height", DimensionUtils.dpToPx(this, 112)),
                    isOreoOrLater ? LayoutParams.TYPE_APPLICATION_OVERLAY : LayoutParams.TYPE_SYSTEM_ERROR,
                    LayoutParams.FLAG_NOT_FOCUSABLE | // Don't take input focus
                            LayoutParams.FLAG_LAYOUT_IN_SCREEN, // Lay out within the entire screen
                    PixelFormat.TRANSLUCENT);
            handleParams.gravity = gravity | Gravity.TOP;
            handleParams.token = new Binder();
            handleParams.y = sharedPreferences.getInt("handle_y", DimensionUtils.dpToPx(this, 120));
            handleParams.x = 0;
            // Both windows are added only when overlay drawing is permitted. Otherwise the
            // permission screen opens and neither window is added, although setDragHandle is still
            // called.
            if (Build.VERSION.SDK_INT < 23) {
                windowManager.addView(statusBarWindow, panelParams);
                windowManager.addView(dragHandleView, handleParams);
            } else if (Settings.canDrawOverlays(this)) {
                windowManager.addView(statusBarWindow, panelParams);
                windowManager.addView(dragHandleView, handleParams);
            } else {
                requestOverlayPermission();
            }


            panelView.setDragHandle(dragHandleView);
        } else {
            dragHandleView = null;
            if (Build.VERSION.SDK_INT < 23) {
                windowManager.addView(statusBarWindow, panelParams);
            } else if (Settings.canDrawOverlays(this)) {
                windowManager.addView(statusBarWindow, panelParams);
            } else {
                requestOverlayPermission();
            }
        }

        // Re-registers using the freshly read removeOnLockscreen value.
        registerLockscreenReceiver();
    }

    /**
     * Opens the system overlay-permission screen for this package and falls back to
     * PermissionsActivity if no activity handles it. FLAG_ACTIVITY_NEW_TASK is required when
     * starting an activity from a service context.
     */
    private void requestOverlayPermission() {
        try {
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(this, PermissionsActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /**
     * Adds a zero-size, non-focusable window at the top whose only job is to report layout
     * changes.
     */
    private void addLayoutListenerView() {
        LayoutParams layoutParams = new LayoutParams(
                isOreoOrLater ? LayoutParams.TYPE_APPLICATION_OVERLAY : LayoutParams.TYPE_SYSTEM_OVERLAY,
                LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        layoutParams.height = 0;
        layoutParams.width = 0;
        layoutParams.x = 0;
        layoutParams.y = 0;
        layoutParams.token = new Binder();
        layoutParams.gravity = Gravity.TOP;
        dummyView = new View(this);

        windowManager.addView(dummyView, layoutParams);
        // Attach the extra windows only while this view is not at the very top of the screen
        dummyView.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // getLocationOnScreen()[1] is the probe's top y position. A value of 0 detaches the
            // extra windows and any other value attaches them.
            setWindowsAttached(view.getLocationOnScreen()[1] != 0);
        });
    }

    /**
     * Does nothing unless content hiding or removal on the lockscreen is enabled. Any earlier
     * receiver is unregistered first, so repeated calls leave exactly one registered.
     */
    private void registerLockscreenReceiver() {
        if (!(StatusBarWindowView.hideContentOnLockscreen || removeOnLockscreen)) {
            // Don't register a lockscreen receiver
            return;
        }
        if (lockscreenReceiver != null) {
            try {
                unregisterReceiver(lockscreenReceiver);
            } catch (IllegalArgumentException ignored) {
            } finally {
                lockscreenReceiver = null;
            }
        }
        keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        lockscreenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Remove the panel window or switch it to public mode while the keyguard is locked
                try {
                    // The keyguard state is read on each of the three broadcasts. For example,
                    // SCREEN_OFF while locked removes the window, and USER_PRESENT after unlock
                    // adds it back.
                    if (keyguardManager.isKeyguardLocked()) {
                        if (removeOnLockscreen && !hiddenForLockscreen) {
                            windowManager.removeView(statusBarWindow);
                            hiddenForLockscreen = true;
                        }
                        statusBarWindow.setLockscreenPublicMode(true);
                    } else {
                        if (removeOnLockscreen && hiddenForLockscreen) {
                            windowManager.addView(statusBarWindow, panelParams);
                            hiddenForLockscreen = false;
                        }
                        statusBarWindow.setLockscreenPublicMode(false);
                    }
                } catch (Exception ignored) {
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(lockscreenReceiver, filter);
    }

    // Registers a callback that removes the panel windows and re-inflates the UI.
    private void registerStatusBarCallback() {
        CallbackStorage.getInstance().remove(0);
        StorageCallback statusBarCallback = s -> {
            try {
                // Removes the panel and handle windows, ignoring views that are not attached,
                // before inflatePanel builds and adds fresh ones. This re-inflation picks up any
                // changed preferences.
                windowManager.removeView(statusBarWindow);
                statusBarWindow = null;
            } catch (IllegalArgumentException ignored) {
            } finally {
                // Cleared in finally so statusBarWindow is null even when removeView throws.
                statusBarWindow = null;
            }
            try {

                if (dragHandleView != null) {
                    windowManager.removeView(dragHandleView);
                }
                dragHandleView = null;
            } catch (IllegalArgumentException ignored) {
            } finally {
                dragHandleView = null;
            }
            // The callback's argument is not used.
            inflatePanel();
        };
        CallbackStorage.getInstance().put(0, statusBarCallback);
    }

    /**
     * <p>Another CallbackStorage callback. This one expands the panel
     * if it isn't expanded already.</p>
     */
    private void registerPanelCallback() {
        CallbackStorage.getInstance().remove(1);
        StorageCallback panelCallback = s -> {
            if (panelView != null && !panelView.isExpanded()) {
                onPanelExpanded();
                panelView.expand(true);
            }
        };
        CallbackStorage.getInstance().put(1, panelCallback);
    }

    /**
     * Registers an intent filter for Intent.ACTION_CLOSE_SYSTEM_DIALOGS
     * and Intent.ACTION_SCREEN_OFF and collapses the panel when one is received.
     */
    private void registerCloseDialogsReceiver() {
        closeDialogsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A collapsed panel is INVISIBLE, so only a shown panel is collapsed.
                if (panelView != null && panelView.getVisibility() != View.INVISIBLE) {
                    panelView.collapse(false, 1f);
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(closeDialogsReceiver, filter);
    }

    /**
     * <p>Helper function that calls <code>windowManager.updateViewLayout</code>
     * and wraps it in a try catch(IllegalArgumentException) block.</p>
     */
    private void updateWindowLayout() {
        try {
            windowManager.updateViewLayout(statusBarWindow, panelParams);
        } catch (IllegalArgumentException e) {
        }
    }

    /**
     * <p>Checks if the device needs navigation bar offsets by comparing
     * the real screen dimensions to the available area dimensions of the display.</p>
     *
     * @return boolean specifying if the navigation bar is present
     */
    private boolean hasNavigationBar() {
        // Compares the full physical size with the size left for apps. For example, real 1080x2340
        // against 1080x2214 gives a 126 px difference, so the result is true. A width difference
        // also counts, as happens in landscape.
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics realMetrics = new DisplayMetrics();
        display.getRealMetrics(realMetrics);

        int realHeight = realMetrics.heightPixels,
                realWidth = realMetrics.widthPixels;

        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        int displayHeight = metrics.heightPixels,
                displayWidth = metrics.widthPixels;

        return (realWidth - displayWidth) > 0 || (realHeight - displayHeight) > 0;
    }

    /**
     * <p>Unregisters all broadcast receivers and removes the window views from
     * <code>windowManager</code> safely.
     */
    private void tearDown() {
        isRunning = false;
        unregisterReceiver(closeDialogsReceiver);
        CallbackStorage.getInstance().remove(0); // Status Bar Callback
        CallbackStorage.getInstance().remove(1); // Panel Callback
        if (lockscreenReceiver != null) {
            unregisterReceiver(lockscreenReceiver);
            lockscreenReceiver = null;
        }
        try {
            windowManager.removeView(statusBarWindow);
        } catch (IllegalArgumentException ignored) {
        } finally {
            // The static instance is cleared whether or not the removal succeeded.
            StatusBarWindowView.instance = null;
            statusBarWindow = null;
        }
        try {
            if (scrimView != null) {
                windowManager.removeView(scrimView);
            }

        } catch (IllegalArgumentException ignored) {
        } finally {
            scrimView = null;
            // Reset so that a later initWindows can attach the scrim again.
            windowsAttached = false;
        }
        try {
            if (dummyView != null) {
                windowManager.removeView(dummyView);
            }
        } catch (IllegalArgumentException ignored) {
        } finally {
            dummyView = null;
        }
        try {
            if (dragHandleView != null) {
                windowManager.removeView(dragHandleView);
            }
        } catch (IllegalArgumentException ignored) {
        } finally {
            dragHandleView = null;
        }
    }

    // <editor-fold defaultstate="collapsed" desc="INTERFACE METHODS">
    @Override
    public void onPanelCollapsed() {
        // statusBarWindow is null during teardown or re-inflation, and then there is no window to
        // resize.
        if (statusBarWindow == null) {
            return;
        }
        panelView.setVisibility(View.INVISIBLE);
        // Shrinks the window back to a status-bar-height strip that cannot take focus.
        panelParams.height = statusBarHeight;
        panelParams.flags |= LayoutParams.FLAG_NOT_FOCUSABLE;
        panelParams.flags &= ~LayoutParams.FLAG_NOT_TOUCH_MODAL;
        // Dimming is removed together with the collapse, so the 0.08 dim shows only while the
        // panel is expanded.
        if (blurApplied)
            panelParams.flags &= ~LayoutParams.FLAG_DIM_BEHIND;
        updateWindowLayout();
    }

    @Override
    public void onPanelExpanded() {
        // Mirrors onPanelCollapsed. The window fills the screen, can take focus, and dims behind
        // it when blur is applied.
        if (statusBarWindow == null) {
            return;
        }
        panelView.setVisibility(View.VISIBLE);
        panelParams.height = LayoutParams.MATCH_PARENT;
        panelParams.flags &= ~LayoutParams.FLAG_NOT_FOCUSABLE;
        panelParams.flags |= LayoutParams.FLAG_NOT_TOUCH_MODAL;
        if (blurApplied)
            panelParams.flags |= LayoutParams.FLAG_DIM_BEHIND;
        updateWindowLayout();
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="PUBLIC HELPER METHODS">

    /**
     * @param notification Sends the snoozed notification to the status bar window.
     */
    public void postSnoozedNotification(NotificationEntry notification) {
        if (debugLogging)
            Log.d(logTag, "onSnoozedNotificationPosted: " + notification);
        if (notification != null) {
            statusBarWindow.addSnoozedNotification(notification);
        }
    }

    /**
     * @param carrierName The carrier name to be displayed in the panel.
     *                    If a null or an empty value is sent, it defaults to
     *                    `telephonyManager.getNetworkOperatorName()`.
     */
    public void setCarrierName(String carrierName) {
        if (customCarrierName != null && !customCarrierName.isEmpty()) {
            carrierName = customCarrierName;
        }
        // Returns before any lookup if the panel has not been inflated yet.
        if (panelView == null)
            return;
        if (carrierName == null || carrierName.isEmpty()) {
            final TelephonyManager telephonyManager =
                    (TelephonyManager) getSystemService(
                            Context.TELEPHONY_SERVICE);
            carrierName = telephonyManager.getNetworkOperatorName();
        }
        panelView.setCarrierText(carrierName);
    }
    // </editor-fold>

    public BrightnessModeListener getBrightnessListener() {
        return brightnessListener;
    }
    // <editor-fold defaultstate="collapsed" desc="OVERRIDDEN METHODS">

    @Override
    public IBinder onBind(Intent mIntent) {
        // Delegates to the listener base class, which provides the binding the system uses for
        // notification callbacks.
        return super.onBind(mIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (debugLogging) Log.d(logTag, "onCreated");
        if (!isRunning) {
            initWindows();
        }
    }

    @Override
    public void onDestroy() {
        if (debugLogging) Log.d(logTag, "onDestroyed");
        if (isRunning)
            tearDown();
    }

    @Override
    public void onListenerConnected() {
        if (debugLogging) Log.d(logTag, "onListenerConnected");
        if (!isRunning) {
            initWindows();
        }
        if (statusBarWindow != null) {
            if (statusBarWindow.hasNotificationsLoaded()) {
                return;
            }
            try {
                statusBarWindow.loadNotifications(getActiveNotifications(), getCurrentRanking());
            } catch (NullPointerException ignored) {
            } catch (SecurityException e) {
                // After a SecurityException, the load is retried once 3600 ms later. A toast is
                // shown if that retry also fails.
                statusBarWindow.postDelayed(() -> {
                    try {
                        statusBarWindow.loadNotifications(getActiveNotifications(), getCurrentRanking());
                    } catch (Exception ignored) {
                        Toast.makeText(NLService17.this, "Couldn't connect to the notifications system." +
                                " Please try a phone reboot.", Toast.LENGTH_LONG).show();
                    }

                }, 3600);
            }
        }
    }

    @Override
    public void onListenerDisconnected() {
        if (debugLogging) Log.d(logTag, "onListenerDisconnected");
        if (isRunning)
            tearDown();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification notification,
                                     RankingMap rankingMap) {
        if (debugLogging) Log.d(logTag, "onNotificationPosted: " + notification);
        if (notification != null) {
            // Skip system ("android") notifications that carry a large icon
            if (notification.getPackageName().equals("android")
                    && notification.getNotification().largeIcon != null)
                return;
            statusBarWindow.addNotification(notification, rankingMap);
        }
    }

    @Override
    public void onNotificationRankingUpdate(RankingMap rankingMap) {
        if (debugLogging) Log.d(logTag, "onRankingUpdate");
        if (rankingMap != null) {
            statusBarWindow.updateRanking(rankingMap);
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification notification,
                                      RankingMap rankingMap) {
        if (debugLogging) Log.d(logTag, "onNotificationRemoved: " + notification);
        if (notification != null) {
            statusBarWindow.removeNotification(notification.getKey(), rankingMap);
        }
    }

    @Override
    public int onStartCommand(Intent mIntent, int flags, int startId) {
        if (debugLogging) Log.d(logTag, "onStartCommand");
        return START_STICKY;
    }
    // </editor-fold>

    public interface NotificationCanceller {
        void cancelAll();

        void cancel(String key);
    }

    /**
     * Implemented by brightnessListener and exposed through getBrightnessListener.
     */
    public interface BrightnessModeListener {
        void setBrightnessMode(boolean toAuto);
    }
}
