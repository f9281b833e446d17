package com.welvelia.pns;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Toast;

import events.dispatch.core.DispatchListener;
import events.dispatch.core.Dispatcher;

import com.welvelia.pns.activities.DialogInfo;
import com.welvelia.pns.activities.PermissionsActivity;
import com.welvelia.pns.notificationpanel.DragHandleView;
import com.welvelia.pns.notificationpanel.NotificationPanelView;
import com.welvelia.pns.notificationpanel.PanelView;
import com.welvelia.pns.notificationpanel.StatusBarWindowView;
import com.welvelia.pns.screen.ScreenUtils;
import com.welvelia.pns.stack.NotificationEntry;
import com.welvelia.pns.stack.ScrimView;
import com.welvelia.pns.util.DisplayUtils;
import com.welvelia.pns.util.FontUtils;
import com.welvelia.pns.widgets.AirCoverView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

public class MAccessibilityService6 extends AccessibilityService implements PanelView.PanelStateListener {

    public static boolean connected = false;
    public static StatusBarWindowView statusBarWindow;
    public Runnable afterAction;
    private WindowManager.LayoutParams panelParams, scrimParams, touchParams;
    private final Handler handler = new Handler();
    private final boolean isOreo = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    private WindowManager windowManager;
    private NotificationPanelView panelView;
    private View touchView, edgeProbeView, handleView;
    private int statusBarHeight, navBarHeight;
    private boolean overlayAdded, overlayShown, suppressNextToggle, removedForLock, removeInFullscreen, dimEnabled, removeOnLockscreen;
    private boolean scrimAdded;
    private String targetText;
    private AccessibilityNodeInfo checkableNode;
    private String shadeDescription;
    private ScrimView scrimView;
    private String carrierName;
    private BroadcastReceiver collapseReceiver, lockReceiver;
    private final String systemUiPackage = "com.android.systemui";
    private boolean overrideStock;
    private BrightnessModeListener brightnessListener = new BrightnessModeListener() {
        @Override
        public void onBrightnessModeChanged(boolean mode) {
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, mode ? 1 : 0);
            panelParams.screenBrightness = -1f;
            windowManager.updateViewLayout(statusBarWindow, panelParams);
        }
    };


    public BrightnessModeListener getBrightnessListener() {
        return brightnessListener;
    }

    public void setCarrierText(String text) {
        if (carrierName != null && !carrierName.isEmpty()) {
            text = carrierName;
        }
        if (panelView == null) {
            return;
        }
        if (text == null || text.isEmpty()) {
            TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
            text = telephonyManager.getNetworkOperatorName();
        }
        panelView.setCarrierText(text);
    }

    private void setScrimVisible(boolean visible) {
        if (scrimView == null && !removeInFullscreen) {
            return;
        }
        try {
            if (visible && !scrimAdded) {
                if (scrimView != null) {
                    windowManager.addView(scrimView, scrimParams);
                }
                scrimAdded = true;
                if (!isOreo && removeInFullscreen) {
                    windowManager.addView(touchView, touchParams);
                    panelView.onWindowAttached();
                }
            } else if (!visible && scrimAdded) {
                if (scrimView != null) {
                    windowManager.removeView(scrimView);
                }
                scrimAdded = false;
                if (!isOreo && removeInFullscreen) {
                    windowManager.removeView(touchView);
                }
            }
        } catch (Exception ignored) {

        }
    }

    private boolean clickNode(AccessibilityNodeInfo n) {
        n.setSealed(true);
        boolean r = n.performAction(AccessibilityNodeInfo.ACTION_CLICK);
        if (!r) {  // If button isn't clickable, try to click the parent.
            n = n.getParent();
            if (n == null) {
                return false;
            }
            n.setSealed(true);
            r = n.performAction(AccessibilityNodeInfo.ACTION_CLICK);
            if (!r) {  // If that fails, try the parent's parent
                n = n.getParent();
                if (n == null) {
                    return false;
                }
                n.setSealed(true);
                r = n.performAction(AccessibilityNodeInfo.ACTION_CLICK);
            }
        }
        return r;
    }

    @Override
    public void onCollapsed() {
        if (statusBarWindow == null) {
            return;
        }
        panelView.setVisibility(View.INVISIBLE);
        panelParams.height = statusBarHeight;
        panelParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        panelParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        if (dimEnabled) {
            panelParams.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        }
        updatePanelLayout();
    }

    @Override
    public void onExpanding() {
        if (statusBarWindow == null) {
            return;
        }
        panelView.setVisibility(View.VISIBLE);
        panelParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        panelParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        panelParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        if (dimEnabled) {
            panelParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        }
        updatePanelLayout();
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (overlayShown) {
            event.setSealed(true);
            AccessibilityNodeInfo source = event.getSource();
            if (source == null) {
                return;
            }
            source.setSealed(true);
            boolean r = false;
            if (targetText == null) {
                findCheckableNode(source);
                if (checkableNode != null) {
                    r = clickNode(checkableNode);
                    checkableNode = null;
                }
            } else {
                List<AccessibilityNodeInfo> nodes = source.findAccessibilityNodeInfosByText(targetText);
                if (!nodes.isEmpty()) {
                    AccessibilityNodeInfo n = nodes.get(0);
                    r = clickNode(n);
                }
            }
            if (r) {
                performGlobalAction(GLOBAL_ACTION_BACK);
                afterAction.run();
            } else if (targetText != null) {
                performGlobalAction(GLOBAL_ACTION_BACK);
                showNotFoundInfo();
                afterAction.run();
            }
            source.recycle();
            event.recycle();
            targetText = null;
        } else if (overrideStock) {
            CharSequence packageName = event.getPackageName();
            if (!packageName.equals(systemUiPackage)) {
                return;
            }
            List<CharSequence> text = event.getText();
            if (text.isEmpty()) {
                return;
            }
            if (shadeDescription.contentEquals(text.get(0))) {
                performGlobalAction(GLOBAL_ACTION_BACK);
                toggleShade();
            }
        }
    }

    public void addEntry(NotificationEntry notificationEntry) {
        statusBarWindow.addEntry(notificationEntry);
    }


    @Override
    public void onDestroy() {
        tearDown();
    }


    private void findCheckableNode(AccessibilityNodeInfo n) {
        for (int i = n.getChildCount() - 1; i >= 0; i--) {
            AccessibilityNodeInfo nChild = n.getChild(i);
            if (nChild == null) {
                continue;
            }
            if (nChild.isCheckable()) {
                checkableNode = nChild;
                return;
            }
            if (nChild.getChildCount() == 0) {
                continue;
            }
            findCheckableNode(nChild);
            if (checkableNode != null) {
                return;
            }
        }
    }

    @Override
    public void onInterrupt() {
        tearDown();
        onServiceConnected();
    }

    private class OverlayRunnable implements Runnable {
        final WindowManager.LayoutParams overlayParams;
        final AirCoverView overlayView;
        final Runnable retryRunnable = new Runnable() {
            @Override
            public void run() {
                if (!overlayShown) {
                    return;
                }
                OverlayRunnable.this.run();
            }
        };

        OverlayRunnable() {
            overlayView = new AirCoverView(MAccessibilityService6.this);
            overlayParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, isOreo ?
                    WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.OPAQUE);
            overlayParams.x = 0;
            overlayParams.y = 0;
            overlayParams.setTitle("AirCover");
        }


        @Override
        public void run() {
            if (isOreo && targetText != null) {
                // do not open the panel.
                if (!overlayShown) {
                    panelView.collapse(false, 2f);
                    overlayShown = true;
                } else {
                    if (!suppressNextToggle) {
                        onExpanding();
                        panelView.expand(false);
                    } else {
                        suppressNextToggle = false;
                    }
                    overlayShown = false;
                }
                return;
            }
            if (!overlayShown) {
                overlayShown = true;
                panelView.onOverlayStart();
                overlayView.attachTo(statusBarWindow);
                if (!overlayAdded) {
                    try {
                        windowManager.addView(overlayView, overlayParams);
                        overlayAdded = true;
                    } catch (Exception ignored) {
                    }
                }
                panelView.onOverlayReady();
                handler.postDelayed(retryRunnable, 3220);
            } else {
                onExpanding();
                panelView.expand(false);
                overlayShown = false;

                if (overlayAdded) {
                    handler.postDelayed(() -> {
                        try {
                            windowManager.removeView(overlayView);
                            overlayAdded = false;
                            overlayView.detachFrom(statusBarWindow);
                        } catch (Exception ignored) {
                        }
                    }, 370);
                }
                handler.removeCallbacks(retryRunnable);
            }
        }
    }

    private void showNotFoundInfo() {
        suppressNextToggle = true;
        try {
            String text = getResources().getString(R.string.tile_not_found);
            text = String.format(text, targetText);
            Intent i = new Intent(this, DialogInfo.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("text", text);
            i.putExtra("title", "Info");
            startActivity(i);
        } catch (Exception ignored) {

        }
    }

    private void setDimEnabled(boolean enable) {
        if (panelParams == null) {
            return;
        }
        try {
            if (enable) {
                if (isSamsungDevice()) {
                    Method m = WindowManager.LayoutParams.class.getDeclaredMethod("semAddExtensionFlags", int.class);
                    m.invoke(panelParams, 64);
                    panelParams.dimAmount = 0.08f;
                    dimEnabled = true;
                } else {
                    panelParams.dimAmount = 0.08f;
                    dimEnabled = true;
                    Field f;
                    f = WindowManager.LayoutParams.class.getDeclaredField("samsungFlags");
                    int i = f.getInt(panelParams);
                    int SEM_EXTENSION_FLAG_BLUR = 1 << 6;
                    i |= SEM_EXTENSION_FLAG_BLUR;
                    f.setInt(panelParams, i);
                }
            } else {
                panelParams.dimAmount = 0f;
                dimEnabled = false;
                if (isSamsungDevice()) { // clear (dont add)
                    Method m = WindowManager.LayoutParams.class.getDeclaredMethod("semClearExtensionFlags", int.class);
                    m.invoke(panelParams, 64);
                } else {
                    Field f;
                    f = WindowManager.LayoutParams.class.getDeclaredField("samsungFlags");
                    int i = f.getInt(panelParams);
                    i &= ~(1 << 6);
                    f.setInt(panelParams, i);
                }
            }
        } catch (Exception e) {
            // ignored
        }
    }

    private void setupViews() {
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        afterAction = new OverlayRunnable();
        statusBarHeight = ScreenUtils.getStatusBarHeight(getResources());
        navBarHeight = ScreenUtils.hasNavigationBar(windowManager) ? ScreenUtils.getNavigationBarHeight(this, getResources()) : 0;
        panelParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, statusBarHeight,
                isOreo ? WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        panelParams.flags |= WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
        panelParams.flags |= WindowManager.LayoutParams.FLAG_SPLIT_TOUCH;
        panelParams.flags |= WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
        panelParams.gravity = Gravity.TOP;
        panelParams.y = 0;
        panelParams.x = 0;
        ScreenUtils.adjustParams(panelParams);
        panelParams.setTitle("NotificationPanel");
        if (navBarHeight != 0) {
            scrimView = new ScrimView(this);
            scrimParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, navBarHeight,
                    isOreo ? WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSLUCENT);
            scrimParams.token = new Binder();
            scrimParams.gravity = Gravity.BOTTOM;
            scrimParams.y = -navBarHeight;
            scrimParams.x = 0;
            setScrimVisible(true);
        } else {
            scrimView = null;
            scrimParams = null;
        }
        if (Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(this)) {
            addEdgeProbe();
        }
        boolean useProductSans = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("useProductSans", false);
        if (useProductSans) {
            FontUtils.loadProductSans(getApplicationContext());
        }
        registerCollapseReceiver();
        registerToggleHandler();
        registerRebuildListener();
        if (Build.VERSION.SDK_INT >= 24) {
            registerGlobalClickHandler();
        }
        registerLockReceiver();
        setupStatusBar();
        setupTouchView();

    }


    private void setupStatusBar() {
        statusBarWindow = null;
        panelView =null;
        statusBarWindow = (StatusBarWindowView) LayoutInflater.from(this).inflate(R.layout.super_status_bar, null, false);
        statusBarWindow.setFocusableInTouchMode(true);
        if (isOreo && !StatusBarWindowView.keepStatusBar) {
            panelParams.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        } else {
            panelParams.systemUiVisibility = 0;
        }
        panelView = statusBarWindow.getNotificationPanel();
        panelView = statusBarWindow.findViewById(R.id.notification_panel);
        panelView.setStatusBarHeight(statusBarHeight);
        panelView.notificationStack.setNavBarHeight(navBarHeight);
        panelView.setOnCollapsedListener(this);
        panelView.setVisibility(View.INVISIBLE);
        setDimEnabled(StatusBarWindowView.dimBehind);
        statusBarWindow.setScrimControllerWithNavbar(scrimView);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        carrierName = prefs.getString("custom_carrier_name", null);
        removeOnLockscreen = prefs.getBoolean("remove_on_lockscreen", false);
        removeInFullscreen = prefs.getBoolean("remove_in_fullscreen", true);
        overrideStock = prefs.getBoolean("override_stock", true);
        registerLockReceiver();
        if (Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(this)) {
            requestOverlayPermission();
            return;
        }
        boolean usesHandle = prefs.getBoolean("uses_handle", isOreo);
        if (usesHandle) {
            int gravity;
            gravity = prefs.getString("handle_position", "end").equals("end") ? Gravity.END : Gravity.START;
            handleView = new DragHandleView(this);
            boolean vibrates = prefs.getBoolean("handle_vibrates", true);
            ((DragHandleView) handleView).setup(panelView, gravity, vibrates, isOreo, prefs.getInt("handle_color", 0));
            final WindowManager.LayoutParams paramsH = new WindowManager.LayoutParams(DisplayUtils.dpToPx(this, 14),
                    prefs.getInt("handle_height", DisplayUtils.dpToPx(this, 112)),
                    isOreo ? WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSLUCENT);
            paramsH.gravity = Gravity.TOP | gravity;
            paramsH.y = prefs.getInt("handle_y", DisplayUtils.dpToPx(this, 120));
            paramsH.x = 0;
            panelView.setDragHandle((DragHandleView) handleView);
            windowManager.addView(handleView, paramsH);
        } else {
            handleView = null;
        }
        windowManager.addView(statusBarWindow, panelParams);
        // event 2: ask the notification listener to reload notifications
        Dispatcher.getInstance().post(2);
    }

    private void setupTouchView() {
        if (Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(this)) {
            return;
        }
        touchParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, statusBarHeight,
                isOreo ? WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSPARENT);
        touchParams.gravity = Gravity.TOP;
        touchParams.x = 0;
        touchParams.y = 0;
        ScreenUtils.adjustParams(touchParams);
        touchView = new View(this);
        touchView.setOnTouchListener((v, event) -> {
            if (statusBarWindow == null) {
                return false;
            }
            statusBarWindow.onTouchEvent(event);
            return true;
        });
        windowManager.addView(touchView, touchParams);
    }

    private void requestOverlayPermission() {
        try {
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            Intent i = new Intent(this, PermissionsActivity.class);
            startActivity(i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        Toast.makeText(this, "Activate this, then re-activate accessibility", Toast.LENGTH_LONG).show();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY_COMPATIBILITY;
    }

    private void registerGlobalClickHandler() {
        // event 3: click the quick settings tile whose label is passed as data
        Dispatcher.getInstance().unregister(3);
        DispatchListener listener = event -> {
            Object data = event.getData();
            if (data == null || !(data instanceof String)) {
                return;
            }
            targetText = (String) event.getData();
            performGlobalAction(AccessibilityService.GLOBAL_ACTION_QUICK_SETTINGS);
            afterAction.run();
        };
        Dispatcher.getInstance().register(3, listener);
    }

    private void toggleShade() {
        if (panelView != null) {
            if (panelView.isExpanded()) {
                panelView.collapse(false, 1f);
            } else {
                onExpanding();
                panelView.expand(true);
            }
        }
    }

    private void updatePanelLayout() {
        try {
            windowManager.updateViewLayout(statusBarWindow, panelParams);
        } catch (Exception ignored) {
        }
    }

    private void addEdgeProbe() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(isOreo ?
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        params.height = 0;
        params.width = 0;
        params.x = 0;
        params.y = 0;
        params.gravity = Gravity.TOP;
        edgeProbeView = new View(this);
        try {
            windowManager.addView(edgeProbeView, params);

            edgeProbeView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                    setScrimVisible(v.getLocationOnScreen()[1] != 0));
        } catch (Exception ignored) {

        }
    }

    @Override
    public void onServiceConnected() {
        connected = true;
        AccessibilityServiceInfo info = getServiceInfo();
        if (info == null) {
            info = new AccessibilityServiceInfo();
        }
        info.packageNames = new String[]{"com.android.settings", "com.android.phone", systemUiPackage};
        info.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
        info.flags = AccessibilityServiceInfo.FLAG_REPORT_VIEW_IDS;
        setServiceInfo(info);
        if (shadeDescription == null) {
            shadeDescription = "Notification shade.";
            try {
                Resources r = getPackageManager().getResourcesForApplication(systemUiPackage);
                shadeDescription = r.getString(r.getIdentifier("accessibility_desc_notification_shade",
                        "string", systemUiPackage));
            } catch (PackageManager.NameNotFoundException | Resources.NotFoundException ignored) {

            }
        }
        setupViews();
    }

    private void tearDown() {
        if (!connected) {
            return;
        }
        connected = false;
        if (collapseReceiver != null) {
            try {
                unregisterReceiver(collapseReceiver);
                collapseReceiver = null;
            } catch (Exception ignored) {
            }
        }
        if (lockReceiver != null) {
            try {
                unregisterReceiver(lockReceiver);
                lockReceiver = null;
            } catch (Exception ignored) {
            }
        }
        Dispatcher.getInstance().unregister(0);
        Dispatcher.getInstance().unregister(1);
        Dispatcher.getInstance().unregister(3);
        try {
            windowManager.removeView(statusBarWindow);
            statusBarWindow = null;
        } catch (Exception ignored) {
        }
        try {
            windowManager.removeView(touchView);
            touchView = null;
        } catch (Exception ignored) {
        }
        if (handleView != null) {
            try {
                windowManager.removeView(handleView);
                handleView = null;
            } catch (Exception ignored) {
            }
        }
        if (scrimView != null) {
            try {
                windowManager.removeView(scrimView);
                scrimView = null;
                scrimAdded = false;
            } catch (Exception ignored) {
            }
        }
        if (edgeProbeView != null) {
            try {
                windowManager.removeView(edgeProbeView);
                edgeProbeView = null;
            } catch (Exception ignored) {

            }
        }
    }

    private boolean isSamsungDevice() {
        try {
            return (Build.VERSION.class.getField("SEM_INT") != null);
        } catch (Throwable e) {
            return false;
        }
    }

    private void registerLockReceiver() {
        if (!(StatusBarWindowView.usePublicModeOnLockscreen || removeOnLockscreen)) {
            if (lockReceiver != null) {
                try {
                    unregisterReceiver(lockReceiver);
                    lockReceiver = null;
                } catch (Exception ignored) {
                }
            }
            return;
        }
        if (lockReceiver != null) {
            return;
        }
        lockReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                    boolean nowLocked = km.isKeyguardLocked();
                    if (nowLocked) {
                        if (removeOnLockscreen && !removedForLock) {
                            windowManager.removeView(statusBarWindow);
                            removedForLock = true;
                        }
                        statusBarWindow.setLockscreenPublicMode(true);
                    } else {
                        if (removeOnLockscreen && removedForLock) {
                            windowManager.addView(statusBarWindow, panelParams);
                            removedForLock = false;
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
        try {
            registerReceiver(lockReceiver, filter);
        } catch (Exception ignored) {

        }
    }

    private void registerRebuildListener() {
        // event 0: rebuild the status bar window
        Dispatcher.getInstance().unregister(0);
        DispatchListener listener = event -> {
            try {
                windowManager.removeView(statusBarWindow);
                if (handleView != null) {
                    windowManager.removeView(handleView);
                    handleView = null;
                }
                setupStatusBar();
            } catch (Exception ignored) {
            }
        };
        Dispatcher.getInstance().register(0, listener);
    }

    private void registerToggleHandler() {
        // event 1: toggle the shade
        Dispatcher.getInstance().unregister(1);
        DispatchListener listener = event -> toggleShade();
        Dispatcher.getInstance().register(1, listener);
    }

    private void registerCollapseReceiver() {
        if (collapseReceiver != null) {
            return;
        }
        collapseReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (panelView != null && panelView.getVisibility() != View.INVISIBLE) {
                    panelView.collapse(false, 1f);
                }
            }
        };
        IntentFilter filter = new IntentFilter(
                Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        try {
            registerReceiver(collapseReceiver, filter);
        } catch (Exception ignored) {

        }
    }

    public interface BrightnessModeListener {
        void onBrightnessModeChanged(boolean mode);
    }
}
