/*
 * Runs a notification listener that draws its own notification panel as an overlay window and
 * feeds it the live notification stream. onCreate builds the shared window parameters, an optional
 * navigation bar scrim and a zero-size layout probe, registers broadcast receivers and Dispatcher
 * listeners, then calls inflateStatusBar, which inflates the panel and attaches it, with an
 * optional drag handle, through the WindowManager. Posted, removed and re-ranked notifications are
 * forwarded to the StatusBarWindowView. The panel's expand and collapse callbacks resize one
 * window between status-bar height and full screen by editing windowParams in place. A reload
 * event tears the panel and handle down and re-inflates them, and onDestroy detaches every view
 * and receiver.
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
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.welvelia.pns.activities.PermissionsActivity;
import com.welvelia.pns.notificationpanel.DragHandleView;
import com.welvelia.pns.notificationpanel.NotificationPanelView;
import com.welvelia.pns.notificationpanel.PanelView;
import com.welvelia.pns.notificationpanel.StatusBarWindowView;
import com.welvelia.pns.stack.NotificationEntry;
import com.welvelia.pns.stack.ScrimView;
import com.welvelia.pns.screen.ScreenUtils;
import com.welvelia.pns.util.DisplayUtils;
import com.welvelia.pns.util.FontUtils;
import events.dispatch.core.Dispatcher;

import java.lang.reflect.Field;

public class NLService extends NotificationListenerService implements PanelView.PanelStateListener {
    /**
     * Static flag set in onCreate and cleared in onDestroy, so other classes can check for a live
     * service without holding a reference to it.
     */
    public static boolean isRunning;
    /**
     * Replaced on every inflateStatusBar, so a reference kept elsewhere goes stale after a reload
     * event.
     */
    public NotificationPanelView bar;
    private DragHandleView dragHandle;
    private ScrimView navBarScrim;
    /**
     * Zero-size overlay; its on-screen y position after each layout decides whether the scrim and
     * panel overlays stay attached.
     */
    private View layoutProbe;
    private int statusBarHeight;
    /**
     * Computed once in onCreate and 0 when there is no navigation bar, which also means no scrim
     * is created.
     */
    private int navBarHeight;
    /**
     * Taken once in onCreate and not refreshed if the permission is granted later.
     */
    private boolean canDrawOverlays;
    /**
     * These three are read from default shared preferences in inflateStatusBar, so they hold the
     * settings as of the last inflation or reload.
     */
    private String customCarrierName;
    private boolean removeOnLockscreen;
    private boolean removeInFullscreen;
    private WindowManager windowManager;
    private KeyguardManager keyguardManager;
    private BroadcastReceiver closeReceiver;
    private BroadcastReceiver lockscreenReceiver;
    private StatusBarWindowView statusBarWindow;
    /**
     * The one LayoutParams used for every add and update of statusBarWindow; onExpanding,
     * onCollapsed and setSamsungDim all mutate it in place.
     */
    private WindowManager.LayoutParams windowParams;
    private WindowManager.LayoutParams scrimParams;
    /**
     * Tracks what setOverlaysVisible last attached, so repeated calls with the same value neither
     * add nor remove twice.
     */
    private boolean viewsAttached;
    /**
     * True while the lockscreen receiver has detached statusBarWindow, so it is re-added once and
     * only after that removal.
     */
    private boolean removedOnLockscreen;
    /**
     * When true, expanding and collapsing also toggle FLAG_DIM_BEHIND on the panel window.
     */
    private boolean samsungDimEnabled;
    private boolean debug;
    private String tag;
    /**
     * API 26 is where TYPE_APPLICATION_OVERLAY replaces the older system window types for app
     * overlays, so every window type below is chosen from this flag.
     */
    private final boolean isOreoOrLater = (Build.VERSION.SDK_INT >= 26);

    /**
     * Passed to statusBarWindow through setNoMan so panel views can dismiss notifications; a
     * SecurityException from the listener API is swallowed, so a dismiss while the listener is
     * unavailable simply does nothing.
     */
    private final CancelCallback cancelCallback = new CancelCallback() {
        @Override
        public void cancelAll() {
            try {
                NLService.this.cancelAllNotifications();
            } catch (SecurityException ignored) {
            }
        }

        @Override
        public void cancel(String key) {
            try {
                NLService.this.cancelNotification(key);
            } catch (SecurityException ignored) {
            }
        }
    };
    /**
     * Writes the system brightness mode, 1 for automatic and 0 for manual, then sets
     * screenBrightness to -1 so the panel window stops overriding brightness and follows the
     * system value; writing Settings.System needs the write-settings permission, and a failure
     * here is not caught.
     */
    private final BrightnessCallback brightnessCallback = new BrightnessCallback() {
        @Override
        public void setAutoBrightness(boolean enabled) {
            Settings.System.putInt(NLService.this.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, enabled ? 1 : 0);
            NLService.this.windowParams.screenBrightness = -1.0F;
            NLService.this.windowManager.updateViewLayout(NLService.this.statusBarWindow, NLService.this.windowParams);
        }
    };

    /**
     * With debug false, every Log.d call in the service is skipped.
     */
    public NLService() {
        this.viewsAttached = false;
        this.removedOnLockscreen = false;
        this.samsungDimEnabled = false;
        this.debug = false;
        this.tag = "YES-nls";
    }

    /**
     * Attaches or detaches the scrim and, when removeInFullscreen is set, the panel window; it
     * does nothing without overlay permission or when there is nothing to manage. In onCreate it
     * runs before inflateStatusBar, while removeInFullscreen still has its default false, so only
     * the scrim is added then. WindowManager exceptions are swallowed.
     */
    private void setOverlaysVisible(boolean visible) {
        if (this.canDrawOverlays && (this.navBarScrim != null || this.removeInFullscreen)) {
            try {
                if (visible && !this.viewsAttached) {
                    if (this.navBarScrim != null) {
                        this.windowManager.addView(this.navBarScrim, this.scrimParams);
                    }
                    this.viewsAttached = true;
                    if (this.removeInFullscreen) {
                        this.windowManager.addView(this.statusBarWindow, this.windowParams);
                        this.bar.onWindowAttached();
                    }
                } else if (!visible && this.viewsAttached) {
                    if (this.navBarScrim != null) {
                        this.windowManager.removeView(this.navBarScrim);
                    }
                    this.viewsAttached = false;
                    if (this.removeInFullscreen) {
                        this.windowManager.removeView(this.statusBarWindow);
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }

    // Toggles the Samsung-specific window flag through reflection; missing on other devices.
    private void setSamsungDim(boolean enabled) {
        // Bit 64 is ORed in on enable and cleared with its complement on disable, leaving the
        // other bits untouched; dimAmount is set only on enable. Where the field does not exist,
        // getDeclaredField throws, the exception is caught, and samsungDimEnabled keeps its
        // previous value.
        if (this.windowParams != null) {
            try {
                Field samsungFlags = WindowManager.LayoutParams.class.getDeclaredField("samsungFlags");
                if (enabled) {
                    samsungFlags.setInt(this.windowParams, samsungFlags.getInt(this.windowParams) | 64);
                    this.windowParams.dimAmount = 0.08F;
                    this.samsungDimEnabled = true;
                } else {
                    samsungFlags.setInt(this.windowParams, samsungFlags.getInt(this.windowParams) & ~64);
                    this.samsungDimEnabled = false;
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Order matters: the panel is sized and given its listener before notifications are loaded,
     * and preferences are read before the handle and window are attached. Without overlay
     * permission on API 23+, nothing is attached and the permission screen is opened instead.
     */
    private void inflateStatusBar() {
        if (this.debug) {
            Log.d(this.tag, "Updated layout");
        }

        // Cleared first so that a failed inflation leaves no references to the previous views.
        this.statusBarWindow = null;
        this.bar = null;
        this.dragHandle = null;
        this.statusBarWindow = (StatusBarWindowView) LayoutInflater.from(this).inflate(R.layout.super_status_bar, null, false);
        this.statusBarWindow.setFocusableInTouchMode(true);
        this.statusBarWindow.setNoMan(this.cancelCallback);
        this.bar = this.statusBarWindow.findViewById(R.id.notification_panel);
        this.bar.setStatusBarHeight(this.statusBarHeight);
        this.bar.notificationStack.setNavBarHeight(this.navBarHeight);
        this.bar.setOnCollapsedListener(this);
        this.bar.setVisibility(View.INVISIBLE);
        // Applied before addView so the first attach already carries the flag and dim amount.
        this.setSamsungDim(StatusBarWindowView.dimBehind);

        // This load fails while the listener is not yet connected; onListenerConnected loads again
        // later.
        try {
            this.statusBarWindow.loadNotifications(this.getActiveNotifications(), this.getCurrentRanking());
        } catch (Exception ignored) {
        }

        // navBarScrim is null when the device has no navigation bar.
        this.statusBarWindow.setScrimControllerWithNavbar(this.navBarScrim);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        this.customCarrierName = prefs.getString("custom_carrier_name", null);
        this.removeOnLockscreen = prefs.getBoolean("remove_on_lockscreen", false);
        this.removeInFullscreen = prefs.getBoolean("remove_in_fullscreen", false);
        // The handle is on by default from API 26, and any handle_position other than "end" puts
        // it at the start edge.
        if (prefs.getBoolean("uses_handle", this.isOreoOrLater)) {
            int gravity = prefs.getString("handle_position", "end").equals("end") ? Gravity.END : Gravity.START;
            this.dragHandle = new DragHandleView(this);
            this.dragHandle.setup(this.bar, gravity, prefs.getBoolean("handle_vibrates", true), this.isOreoOrLater, prefs.getInt("handle_color", 0));
            // Width is fixed at 14 dp, while height (default 112 dp) and vertical offset (default
            // 120 dp) come from preferences; NOT_FOCUSABLE keeps key input with the app
            // underneath.
            WindowManager.LayoutParams handleParams = new WindowManager.LayoutParams(DisplayUtils.dpToPx(this, 14), prefs.getInt("handle_height", DisplayUtils.dpToPx(this, 112)), this.isOreoOrLater ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);
            handleParams.gravity = gravity | Gravity.TOP;
            handleParams.token = new Binder();
            handleParams.y = prefs.getInt("handle_y", DisplayUtils.dpToPx(this, 120));
            handleParams.x = 0;
            // Below API 23 overlay permission is granted at install time, so no runtime check is
            // needed.
            if (Build.VERSION.SDK_INT < 23) {
                this.windowManager.addView(this.statusBarWindow, this.windowParams);
                this.windowManager.addView(this.dragHandle, handleParams);
            } else if (Settings.canDrawOverlays(this)) {
                this.windowManager.addView(this.statusBarWindow, this.windowParams);
                this.windowManager.addView(this.dragHandle, handleParams);
            } else {
                // In this branch neither the panel nor the handle is attached, but the bar still
                // receives the handle reference below.
                this.requestOverlayPermission();
            }

            this.bar.setDragHandle(this.dragHandle);
        } else {
            this.dragHandle = null;
            if (Build.VERSION.SDK_INT < 23) {
                this.windowManager.addView(this.statusBarWindow, this.windowParams);
            } else if (Settings.canDrawOverlays(this)) {
                this.windowManager.addView(this.statusBarWindow, this.windowParams);
            } else {
                this.requestOverlayPermission();
            }
        }

        // Called again here because only now are removeOnLockscreen and the other preferences
        // loaded; it replaces the receiver registered during onCreate.
        this.registerLockscreenReceiver();
    }

    /**
     * Falls back to the app's own PermissionsActivity when no activity handles the overlay
     * settings screen. NEW_TASK is needed because the start comes from a Service context.
     */
    private void requestOverlayPermission() {
        try {
            this.startActivity((new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + this.getPackageName()))).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            this.startActivity((new Intent(this, PermissionsActivity.class)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }

    }

    // Adds an empty view whose screen position reveals whether an app is in fullscreen.
    private void addLayoutProbe() {
        // NOT_TOUCH_MODAL and zero size keep the probe from ever taking touches or space; only its
        // layout position matters.
        WindowManager.LayoutParams probeParams = new WindowManager.LayoutParams(this.isOreoOrLater ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
        probeParams.height = 0;
        probeParams.width = 0;
        probeParams.x = 0;
        probeParams.y = 0;
        probeParams.token = new Binder();
        probeParams.gravity = Gravity.TOP;
        this.windowManager.addView(this.layoutProbe, probeParams);
        // Each layout change of the probe runs onProbeLayoutChange.
        this.layoutProbe.addOnLayoutChangeListener(this::onProbeLayoutChange);
    }

    private void registerLockscreenReceiver() {
        // The receiver is needed only if public mode on the lockscreen or removal on the
        // lockscreen is enabled.
        if (!StatusBarWindowView.usePublicModeOnLockscreen && !this.removeOnLockscreen) {
            return;
        }
        if (this.lockscreenReceiver != null) {
            // IllegalArgumentException means the old receiver was already unregistered; the field
            // is cleared in either case.
            try {
                this.unregisterReceiver(this.lockscreenReceiver);
            } catch (IllegalArgumentException ignored) {
            } finally {
                this.lockscreenReceiver = null;
            }
        }

        this.keyguardManager = (KeyguardManager) this.getSystemService(Context.KEYGUARD_SERVICE);
        this.lockscreenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // Every one of the three actions rechecks isKeyguardLocked instead of trusting
                    // the action name. For example, SCREEN_ON while still locked keeps the window
                    // removed, and USER_PRESENT after unlock re-adds it once, guarded by
                    // removedOnLockscreen.
                    if (NLService.this.keyguardManager.isKeyguardLocked()) {
                        if (NLService.this.removeOnLockscreen && !NLService.this.removedOnLockscreen) {
                            NLService.this.windowManager.removeView(NLService.this.statusBarWindow);
                            NLService.this.removedOnLockscreen = true;
                        }

                        NLService.this.statusBarWindow.setLockscreenPublicMode(true);
                    } else {
                        if (NLService.this.removeOnLockscreen && NLService.this.removedOnLockscreen) {
                            NLService.this.windowManager.addView(NLService.this.statusBarWindow, NLService.this.windowParams);
                            NLService.this.removedOnLockscreen = false;
                        }

                        NLService.this.statusBarWindow.setLockscreenPublicMode(false);
                    }
                } catch (Exception ignored) {
                }

            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        // Screen on and off broadcasts are only delivered to receivers registered at runtime,
        // which is why this is done in code.
        this.registerReceiver(this.lockscreenReceiver, filter);
    }

    private void registerExpandListener() {
        // Clears Dispatcher id 0 first, then binds it to onExpandEvent; id 1 below is bound to
        // onReloadEvent the same way.
        Dispatcher.getInstance().unregister(0);
        Dispatcher.getInstance().register(0, this::onExpandEvent);
    }

    private void registerReloadListener() {
        Dispatcher.getInstance().unregister(1);
        Dispatcher.getInstance().register(1, this::onReloadEvent);
    }

    private void registerCloseReceiver() {
        this.closeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // INVISIBLE marks the collapsed state set in onCollapsed, so only an open panel is
                // collapsed when system dialogs close or the screen turns off.
                if (NLService.this.bar != null && NLService.this.bar.getVisibility() != View.INVISIBLE) {
                    NLService.this.bar.collapse(false, 1.0F);
                }

            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        this.registerReceiver(this.closeReceiver, filter);
    }

    /**
     * The window may be detached (lockscreen, fullscreen, no permission); the resulting
     * IllegalArgumentException is swallowed, and the changes stay in windowParams for the next
     * addView.
     */
    private void updateWindowLayout() {
        try {
            this.windowManager.updateViewLayout(this.statusBarWindow, this.windowParams);
        } catch (IllegalArgumentException ignored) {
        }

    }

    /**
     * Shrinks the window back to a status-bar-height strip and restores NOT_FOCUSABLE so keys and
     * focus return to the app below.
     */
    @Override
    public void onCollapsed() {
        if (this.statusBarWindow != null) {
            this.bar.setVisibility(View.INVISIBLE);
            this.windowParams.height = this.statusBarHeight;
            this.windowParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            this.windowParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            if (this.samsungDimEnabled) {
                this.windowParams.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            }

            this.updateWindowLayout();
        }
    }

    final void onProbeLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // The probe sits at the top with y offset 0, so a screen y of 0 is taken to mean
        // fullscreen and the overlays are hidden; any other y shows them.
        this.setOverlaysVisible(view.getLocationOnScreen()[1] != 0);
    }

    /**
     * onExpanding runs first so the window is already full height and focusable when the expand
     * animation starts.
     */
    final void onExpandEvent(Dispatcher.Event state) {
        if (this.bar != null && !this.bar.isExpanded()) {
            this.onExpanding();
            this.bar.expand(true);
        }
    }

    public void onSnoozedNotificationPosted(NotificationEntry entry) {
        if (this.debug) {
            Log.d(this.tag, "onSnoozedNotificationPosted: " + entry);
        }
        // Null entries are ignored; others go straight into the panel's stack.
        if (entry != null) {
            this.statusBarWindow.addEntry(entry);
        }

    }

    /**
     * Priority is a non-empty custom name, then the given text, then the network operator name.
     * For example, with an empty custom name and null carrierText, the operator name is shown.
     */
    public void updateCarrierText(String carrierText) {
        if (this.customCarrierName != null && !this.customCarrierName.isEmpty()) {
            carrierText = this.customCarrierName;
        }

        if (this.bar != null) {
            if (carrierText == null || carrierText.isEmpty()) {
                TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
                this.bar.setCarrierText(telephonyManager.getNetworkOperatorName());
            } else {
                this.bar.setCarrierText(carrierText);
            }
        }

    }

    /**
     * Grows the window to full height and clears NOT_FOCUSABLE so the open panel can take input;
     * this is the reverse of onCollapsed.
     */
    @Override
    public void onExpanding() {
        if (this.statusBarWindow != null) {
            this.bar.setVisibility(View.VISIBLE);
            this.windowParams.height = WindowManager.LayoutParams.MATCH_PARENT;
            this.windowParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            this.windowParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            if (this.samsungDimEnabled) {
                this.windowParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            }

            this.updateWindowLayout();
        }
    }

    final void onReloadEvent(Dispatcher.Event state) {
        // Each view is removed in its own try block so a view that is already detached does not
        // stop the other removal or the re-inflation below.
        try {
            this.windowManager.removeView(this.statusBarWindow);
            this.statusBarWindow = null;
        } catch (IllegalArgumentException ignored) {
        } finally {
            this.statusBarWindow = null;
        }

        try {
            if (this.dragHandle != null) {
                this.windowManager.removeView(this.dragHandle);
            }

            this.dragHandle = null;
        } catch (IllegalArgumentException ignored) {
        } finally {
            this.dragHandle = null;
        }

        this.inflateStatusBar();
    }

    public BrightnessCallback getBrightnessCallback() {
        return this.brightnessCallback;
    }

    /**
     * Used as the delayed retry from onListenerConnected; on failure it only shows a toast and
     * does not schedule another retry.
     */
    final void reloadNotifications() {
        try {
            this.statusBarWindow.loadNotifications(this.getActiveNotifications(), this.getCurrentRanking());
        } catch (Exception e) {
            Toast.makeText(this, "Couldn't connect to the notifications system. Please try a phone reboot.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCreate() {
        // Order matters: the window manager and bar heights must exist before any LayoutParams are
        // built, and inflateStatusBar runs last because it needs windowParams, navBarScrim and the
        // receivers.
        super.onCreate();

        if (this.debug) {
            Log.d(this.tag, "onCreated");
        }

        isRunning = true;
        this.windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        this.statusBarHeight = ScreenUtils.getStatusBarHeight(this.getResources());
        this.navBarHeight = ScreenUtils.hasNavigationBar(this.windowManager) ? ScreenUtils.getNavigationBarHeight(this, this.getResources()) : 0;
        // The window starts as a full-width strip the height of the status bar; onExpanding and
        // onCollapsed resize it later.
        this.windowParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, this.statusBarHeight,
                this.isOreoOrLater ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);
        this.windowParams.flags |= WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
        this.windowParams.flags |= WindowManager.LayoutParams.FLAG_SPLIT_TOUCH;
        this.windowParams.flags |= WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
        this.windowParams.userActivityTimeout = -1L;
        this.windowParams.gravity = Gravity.TOP;
        this.windowParams.y = 0;
        this.windowParams.x = 0;
        if (this.isOreoOrLater) {
            this.windowParams.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN;
        }

        this.windowParams.token = new Binder();
        this.windowParams.setTitle("NotificationPanel");
        this.layoutProbe = new View(this);
        // The same permission test guards the scrim and the probe.
        this.canDrawOverlays = Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(this);
        if (this.navBarHeight != 0) {
            this.navBarScrim = new ScrimView(this);
            this.scrimParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, this.navBarHeight,
                    this.isOreoOrLater ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSLUCENT);
            this.scrimParams.gravity = Gravity.BOTTOM;
            // With BOTTOM gravity, a negative y moves the scrim its own height below the bottom
            // edge, and FLAG_LAYOUT_NO_LIMITS lets it be placed past the screen. For example, a
            // navBarHeight of 126 gives y = -126.
            this.scrimParams.y = -this.navBarHeight;
            this.scrimParams.x = 0;
            this.setOverlaysVisible(true);
        } else {
            this.navBarScrim = null;
            this.scrimParams = null;
        }

        // The probe is attached only with overlay permission, so without it fullscreen tracking
        // never starts.
        if (this.canDrawOverlays) {
            this.addLayoutProbe();
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs.getBoolean("useProductSans", false)) {
            FontUtils.loadProductSans(this.getApplicationContext());
        }

        this.registerCloseReceiver();
        this.registerReloadListener();
        // At this point removeOnLockscreen still has its default false; inflateStatusBar registers
        // again once preferences are read.
        this.registerLockscreenReceiver();
        this.registerExpandListener();
        this.inflateStatusBar();
    }

    /**
     * Each removal is wrapped separately so one view that is already detached does not skip the
     * rest; the finally blocks always null the fields and clear the static
     * StatusBarWindowView.instance.
     */
    @Override
    public void onDestroy() {
        if (this.debug) {
            Log.d(this.tag, "onDestroyed");
        }

        isRunning = false;
        // closeReceiver is always registered in onCreate, so it is unregistered without a null
        // check.
        this.unregisterReceiver(this.closeReceiver);
        Dispatcher.getInstance().unregister(0);
        Dispatcher.getInstance().unregister(1);
        if (this.lockscreenReceiver != null) {
            this.unregisterReceiver(this.lockscreenReceiver);
        }

        try {
            this.windowManager.removeView(this.statusBarWindow);
        } catch (IllegalArgumentException ignored) {
        } finally {
            StatusBarWindowView.instance = null;
            this.statusBarWindow = null;
        }

        try {
            if (this.navBarScrim != null) {
                this.windowManager.removeView(this.navBarScrim);
            }
        } catch (IllegalArgumentException ignored) {
        } finally {
            this.navBarScrim = null;
        }

        try {
            this.windowManager.removeView(this.layoutProbe);
        } catch (IllegalArgumentException ignored) {
        } finally {
            this.layoutProbe = null;
        }

        try {
            if (this.dragHandle != null) {
                this.windowManager.removeView(this.dragHandle);
            }
        } catch (IllegalArgumentException ignored) {
        } finally {
            this.dragHandle = null;
        }

    }

    /**
     * Notifications are loaded again on connect because the load in inflateStatusBar may have run
     * before the listener was bound. A SecurityException schedules one retry 3600 ms later on the
     * panel's view.
     */
    @Override
    public void onListenerConnected() {
        if (this.debug) {
            Log.d(this.tag, "onListenerConnected");
        }

        if (this.statusBarWindow != null) {
            try {
                this.statusBarWindow.loadNotifications(this.getActiveNotifications(), this.getCurrentRanking());
            } catch (NullPointerException ignored) {
            } catch (SecurityException ignored) {
                this.statusBarWindow.postDelayed(this::reloadNotifications, 3600L);
            }
        }
    }

    @Override
    public void onListenerDisconnected() {
        if (this.debug) {
            Log.d(this.tag, "onListenerDisconnected");
        }
    }

    @Override
    public void onNotificationPosted(StatusBarNotification notification, NotificationListenerService.RankingMap rankingMap) {
        if (this.debug) {
            Log.d(this.tag, "onNotificationPosted: " + notification);
        }
        if (notification != null) {
            // The ranking map is passed along so the panel can order the new entry.
            this.statusBarWindow.addNotification(notification, rankingMap);
        }
    }

    @Override
    public void onNotificationRankingUpdate(NotificationListenerService.RankingMap rankingMap) {
        if (this.debug) {
            Log.d(this.tag, "onRankingUpdate");
        }
        if (rankingMap != null) {
            this.statusBarWindow.updateRanking(rankingMap);
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification notification, NotificationListenerService.RankingMap rankingMap) {
        if (this.debug) {
            Log.d(this.tag, "onNotificationRemoved: " + notification);
        }
        if (notification != null) {
            // Removal is matched by notification key, not by object identity.
            this.statusBarWindow.removeNotification(notification.getKey(), rankingMap);
        }
    }

    /**
     * Exposed through getBrightnessCallback so panel controls can switch the system brightness
     * mode.
     */
    public interface BrightnessCallback {
        void setAutoBrightness(boolean enabled);
    }

    /**
     * Implemented by the cancelCallback field, which maps each call to the listener's cancel
     * methods.
     */
    public interface CancelCallback {
        void cancelAll();

        void cancel(String key);
    }
}
