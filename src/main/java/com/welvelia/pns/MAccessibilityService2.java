package com.welvelia.pns;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.accessibilityservice.GestureDescription;
import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Handler;
import android.os.ServiceManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.collection.ArraySet;

import com.android.internal.statusbar.IStatusBarService;
import com.welvelia.pns.activities.DialogInfo;
import com.welvelia.pns.activities.PermissionsActivity;
import com.welvelia.pns.config.DisplayConfig;
import com.welvelia.pns.notificationpanel.DragHandleView;
import com.welvelia.pns.notificationpanel.NotificationPanelView;
import com.welvelia.pns.notificationpanel.PanelView;
import com.welvelia.pns.notificationpanel.StatusBarWindowView;
import com.welvelia.pns.stack.ScrimView;
import com.welvelia.pns.stack.StatusBarNotificationCompatX;
import com.welvelia.pns.util.AppInitializer;
import com.welvelia.pns.util.DimenUtils;
import com.welvelia.pns.util.FontHelper;
import com.welvelia.pns.util.PanelHost;
import com.welvelia.pns.util.ResourceKeys;
import com.welvelia.pns.util.SwipeDetector;
import com.welvelia.pns.util.UnlockHelper;
import com.welvelia.pns.util.localmessage.LocalMessage;
import com.welvelia.pns.util.localmessage.LocalMessageBus;
import com.welvelia.pns.util.toastcompat.ToastCompat;
import com.welvelia.pns.widgets.ScreenshotOverlay;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Stack;

public class MAccessibilityService2 extends AccessibilityService implements PanelHost, PanelView.PanelListener, UnlockHelper.UnlockCallback {

    private GestureResultCallback gestureCallback;
    private boolean collapseRequested;
    private boolean swipeActive;
    private boolean accessibilityEventsOn = false;
    private boolean forceBrightness = false;
    private String gestureTag;
    private ViewManager windowManager;
    private KeyguardManager keyguardManager;
    private NotificationPanelView panelView;
    private ScrimView scrimView;
    private View handleView;
    private View touchProbeView;
    private ViewGroup rootLayout;
    private LayoutParams panelParams;
    private LayoutParams navBarCoverParams;
    private int statusBarHeight;
    private int compactHeight;
    private int bottomInset;
    private int screenHeight;
    private boolean panelExpanded;
    private boolean dimEnabled;
    private boolean removeOnLockscreen;
    private String customCarrierName;
    private CharSequence shadeDescription;
    private boolean overrideStock;
    private UnlockHelper fingerprintHelper;
    private boolean unlockPending;
    private IStatusBarService statusBarService;
    public static StatusBarWindowView statusBarView;
    public static boolean serviceConnected;
    private boolean browserFlow;
    private boolean screenshotPending;
    private SwipeDetector swipeDetector;
    private boolean collapseAllowed = true;
    private final CharSequence systemUiPackage = "com.android.systemui";
    private final Rect tmpRect = new Rect();
    private boolean captureAllowed = true;
    private boolean matchedPackage;
    private BroadcastReceiver screenStateReceiver;
    private boolean touchEnabled = true;
    private BroadcastReceiver systemDialogReceiver;
    private ArraySet<String> ignoredWords = new ArraySet<>(2);

    @Override
    public void onInterrupt() {
    }
    private final Handler handler = new Handler();
    @Override
    @SuppressLint("NewApi")
    public void onServiceConnected() {
        serviceConnected = true;
        AppInitializer.init();
        this.initOverlays();
        try {
            this.statusBarService = IStatusBarService.Stub.asInterface(ServiceManager.getService("statusbar"));
        } catch (Throwable ignored) {
        }
    }

    private void initOverlays() {
        windowManager = (ViewManager) getSystemService(WINDOW_SERVICE);
        keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        statusBarHeight = DisplayConfig.getStatusBarHeight(getResources(), VERSION.SDK_INT >= VERSION_CODES.O);
        compactHeight = VERSION.SDK_INT >= 24 ? 0 : (int) ((float) statusBarHeight / 2.5f);
        final int[] display = DisplayConfig.getScreenSizes(((WindowManager) windowManager).getDefaultDisplay());
        screenHeight = display[0];
        bottomInset = display[1];
        rootLayout = VERSION.SDK_INT < 24 ? new FrameLayout(this) : new TouchInterceptLayout(this);
        rootLayout.setFitsSystemWindows(true);
        rootLayout.setWillNotDraw(true);
        if (VERSION.SDK_INT >= VERSION_CODES.P && bottomInset != 0) {
            // Wait for the first layout so the display cutout can be taken off the nav bar height
            rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (rootLayout == null) return;
                    applyWindowInsets(rootLayout.getRootWindowInsets());
                    rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }
        else {
            applyWindowInsets(null);
        }
        panelParams = new LayoutParams(LayoutParams.MATCH_PARENT, this.statusBarHeight,
                VERSION.SDK_INT > VERSION_CODES.LOLLIPOP ? LayoutParams.TYPE_ACCESSIBILITY_OVERLAY : LayoutParams.TYPE_SYSTEM_ERROR,
                LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCH_MODAL |
                        LayoutParams.FLAG_LAYOUT_IN_SCREEN | LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                        LayoutParams.FLAG_SHOW_WHEN_LOCKED | LayoutParams.FLAG_SPLIT_TOUCH,
                PixelFormat.TRANSLUCENT);
        panelParams.gravity = Gravity.TOP;
        panelParams.x = 0;
        panelParams.y = 0;
        panelParams.setTitle("NotificationPanel");
        DisplayConfig.configure(panelParams);
        LayoutParams probeParams = new LayoutParams(
                0, LayoutParams.MATCH_PARENT,
                VERSION.SDK_INT >= VERSION_CODES.O ? LayoutParams.TYPE_APPLICATION_OVERLAY : LayoutParams.TYPE_SYSTEM_OVERLAY,
                LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.OPAQUE
        );
        probeParams.gravity = Gravity.TOP;
        probeParams.x = 0;
        probeParams.y = 0;
        DisplayConfig.configure(probeParams);
        final int[] location = new int[2];
        touchProbeView = new View(this);
        touchProbeView.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (panelView == null || touchProbeView == null || !panelView.isFullyCollapsed()) return;
                touchProbeView.getLocationOnScreen(location);
                setPanelExpandedState(location[1] == 0);
            }
        });
        try {
            windowManager.addView(touchProbeView, probeParams);
        } catch (Exception e) {
            ToastCompat.makeText(this, "Unfortunately something didn't work." +
                    " Please try again or contact the developer.", Toast.LENGTH_LONG)
                    .show();
        }
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        if (sharedPref.getBoolean("useProductSans", false)) {
            FontHelper.loadProductSans(getApplicationContext());
        }
        registerSystemDialogReceiver();
        registerTileListener();
        registerPanelListener();
        registerBrightnessListener();
        registerScreenReceiver();
        buildStatusBarWindow();
        try {
            windowManager.addView(rootLayout, panelParams);
        } catch (Exception e) {
            ToastCompat.makeText(this, "Unfortunately something didn't work." +
                    " Please try again or contact the developer.", Toast.LENGTH_LONG)
                    .show();
        }
        ignoredWords.add(ResourceKeys.getString("capital_on"));
        ignoredWords.add(ResourceKeys.getString("capital_off"));
    }


    private class TouchInterceptLayout extends FrameLayout {

        public TouchInterceptLayout(Context context) {
            super(context);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            return panelExpanded;
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            if (panelExpanded) {
                initSwipeDetector();
                swipeDetector.onTouchEvent(ev);
                return true;
            } else {
                return false;
            }
        }

    }

    private void launchOverlayPermission() {
        try {
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName()))
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(this, PermissionsActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        ToastCompat.makeText(this, "Activate this, then re-activate accessibility", Toast.LENGTH_LONG)
                .show();
    }

    private void registerSystemDialogReceiver() {
        if (systemDialogReceiver != null) return;
        systemDialogReceiver = (new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                collapseRequested = false;
                if (!collapseAllowed) {
                    collapseAllowed = true;
                } else if (panelView != null) {
                    panelView.collapse(false, 1.0f);
                }

            }
        });
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        try {
            registerReceiver(systemDialogReceiver, filter);
        } catch (Exception ignored) {
        }
    }

    private void registerTileListener() {
        LocalMessageBus.getInstance().removeListener(1);
        TileMessageListener tileListener = new TileMessageListener(this);
        LocalMessageBus.getInstance().addListener(1, tileListener);
    }

    private void registerBrightnessListener() {
        LocalMessageBus.getInstance().removeListener(3);
        BrightnessMessageListener brightnessListener = new BrightnessMessageListener(this);
        LocalMessageBus.getInstance().addListener(3, brightnessListener);
    }

    private void registerPanelListener() {
        LocalMessageBus.getInstance().removeListener(0);
        PanelMessageListener panelListener = new PanelMessageListener(this);
        LocalMessageBus.getInstance().addListener(0, panelListener);
    }

    private BroadcastReceiver unlockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!keyguardManager.isKeyguardLocked()) {
                fingerprintHelper.start();
                unlockPending = false;
                unregisterReceiver(this);
            }
        }
    };

    private void registerUnlockReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        try {
            registerReceiver(unlockReceiver, filter);
        } catch (Exception ignored) {
        }
    }

    private void registerScreenReceiver() {
        if (screenStateReceiver != null) return;
        screenStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (fingerprintHelper != null) {
                    if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                        fingerprintHelper.stop();
                    } else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                        fingerprintHelper.start();
                    }
                }
                if (keyguardManager.isKeyguardLocked()) {
                    if (removeOnLockscreen) {
                        setPanelHeightCompact(true);
                    }
                    statusBarView.setLockscreenPublicMode(true);
                } else {
                    if (removeOnLockscreen) {
                        setPanelHeightCompact(false);
                    }
                    statusBarView.setLockscreenPublicMode(false);
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        try {
            registerReceiver(screenStateReceiver, filter);
        } catch (Exception ignored) {
        }
    }

    private void tearDown() {
        if (!serviceConnected) return;
        serviceConnected = false;
        if (systemDialogReceiver != null) {
            try {
                unregisterReceiver(systemDialogReceiver);
            } catch (Exception ignored) {
            }
        }
        if (screenStateReceiver != null) {
            try {
                unregisterReceiver(screenStateReceiver);
            } catch (Exception ignored) {
            }
        }
        LocalMessageBus.getInstance().removeListener(0);
        LocalMessageBus.getInstance().removeListener(1);
        LocalMessageBus.getInstance().removeListener(3);
        try {
            windowManager.removeView(rootLayout);
            statusBarView = null;
            rootLayout = null;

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
            } catch (Exception ignored) {
            }
        }
        try {
            windowManager.removeView(touchProbeView);
            touchProbeView = null;
        } catch (Exception ignored) {
        }
        if (fingerprintHelper != null) {
            fingerprintHelper.stop();
            fingerprintHelper = null;
        }
    }

    private void refreshPanelState() {
        if (removeOnLockscreen && statusBarView.isOnKeyguard()) return;
        if (panelView != null) {
            if (!panelView.isFullyCollapsed()) {
                panelView.collapse(false, 1.0f);
                return;
            }
            expandWindow();
            panelView.expand(true);
            if (panelExpanded) {
                panelExpanded = false;
                collapseRequested = true;
                updateScrim();
            }
        }
    }

    private void updateCarrierText() {
        if (panelView != null && customCarrierName != null && !customCarrierName.isEmpty()) {
            panelView.setCarrierText(customCarrierName);
        }
    }

    private void buildStatusBarWindow() {
        if (statusBarView != null) {
            rootLayout.removeAllViews();
            statusBarView = null;
            panelView = null;
        }
        ViewGroup container = (ViewGroup) LayoutInflater.from(this)
                .inflate(R.layout.super_status_bar, rootLayout, true);
        statusBarView = (StatusBarWindowView) container.getChildAt(0);
        panelView = statusBarView.getNotificationPanel();
        panelView.setStatusBarHeight(statusBarHeight);
        panelView.setWindowBridge(this);
        if (scrimView != null) {
            try {
                panelView.getScrimController().setNavBarScrim(scrimView);
            } catch (NullPointerException ignored) {
            }
        }
        setDimming(StatusBarWindowView.dimBehind);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        customCarrierName = sharedPref.getString("custom_carrier_name", null);
        removeOnLockscreen = sharedPref.getBoolean("remove_on_lockscreen", false);
        overrideStock = sharedPref.getBoolean("override_stock", VERSION.SDK_INT < VERSION_CODES.Q);
        forceBrightness = sharedPref.getBoolean("force_brightness", false);
        if (!forceBrightness) {
            panelParams.screenBrightness = -1;
            updateWindowLayout();
        }
        if (overrideStock && shadeDescription == null) {
            loadShadeDescription();
        }
        LocalMessageBus.getInstance().post(2);
        updateCarrierText();
        if (VERSION.SDK_INT >= VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            launchOverlayPermission();
            return;
        }
        this.handleView = null;
        if (sharedPref.getBoolean("uses_handle", false)) {
            int gravity = sharedPref.getString("handle_position", "end")
                    .equals("end") ? Gravity.END : Gravity.START;
            this.handleView = new DragHandleView(this);
            ((DragHandleView) this.handleView).setup(panelView, gravity,
                    sharedPref.getBoolean("handle_vibrates", true),
                    sharedPref.getInt("handle_color", Color.WHITE));
            LayoutParams strip = new LayoutParams(
                    DimenUtils.dpToPx(this, 14),
                    sharedPref.getInt("handle_height", DimenUtils.dpToPx(this, 112)),
                            VERSION.SDK_INT >= VERSION_CODES.O ? LayoutParams.TYPE_APPLICATION_OVERLAY : LayoutParams.TYPE_SYSTEM_ERROR,
                                    LayoutParams.FLAG_NOT_FOCUSABLE |
                                            LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSLUCENT);
            strip.gravity = Gravity.TOP | gravity;
            strip.y = sharedPref.getInt("handle_y", DimenUtils.dpToPx(this, 260));
            strip.x = 0;
            ((PanelView) panelView).setDragHandle(((DragHandleView) handleView));
            try {
                windowManager.addView(handleView, strip);
            } catch (Exception ignored) {
            }
        }
        if (sharedPref.getBoolean("override_fp", false)) {
            if (fingerprintHelper == null) {
                fingerprintHelper = new UnlockHelper(this);
                fingerprintHelper.start();
            }
        } else {
            if (fingerprintHelper != null) {
                fingerprintHelper.stop();
                fingerprintHelper = null;
            }
        }
    }

    private void setPanelHeightCompact(boolean state) {
        int height = state ? compactHeight : statusBarHeight;
        if (panelParams.height == height) return;
        panelParams.height = height;
        updateWindowLayout();
    }

    public void setRemoteInputShowing(boolean state) {
        this.panelView.remoteInputManager.setShowingRemoteInput(state);
        if (!state) {
            panelView.setFocusable(true);
            panelView.setFocusableInTouchMode(true);
            panelView.requestFocus();
        }


    }

    @Override
    public void expandWindow() {
        int targetHeight = statusBarView.isOnKeyguard() ? screenHeight : -1;
        if (panelParams.height == targetHeight) return;
        panelParams.height = targetHeight;
        if (touchEnabled) panelParams.flags &= ~LayoutParams.FLAG_NOT_FOCUSABLE;
        if (dimEnabled) panelParams.flags |= LayoutParams.FLAG_DIM_BEHIND;
        updateWindowLayout();
    }

    @Override
    public void collapseAndRefresh() {
        collapseStatusBar();
        refreshPanelState();
    }

    private void updateWindowLayout() {
        try {
            windowManager.updateViewLayout(this.rootLayout, this.panelParams);
        } catch (Exception ignored) {
            onScreenshotDone();
        }
    }

    @Override
    public int getStatusBarHeight() {
        return this.statusBarHeight;
    }

    @Override
    public void collapseWindow() {
        if (collapseRequested) {
            panelExpanded = true;
            collapseRequested = false;
            updateScrim();
        }
        panelParams.height = Build.VERSION.SDK_INT < 24 && panelExpanded ? compactHeight : statusBarHeight;
        panelParams.flags |= LayoutParams.FLAG_NOT_FOCUSABLE;
        if (dimEnabled)
            panelParams.flags &= ~LayoutParams.FLAG_DIM_BEHIND;
        updateWindowLayout();
    }

    @Override
    public void scheduleFingerprintResume() {
        if (unlockPending || fingerprintHelper == null) return;
        unlockPending = true;
        if (!keyguardManager.isKeyguardLocked()) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!keyguardManager.isKeyguardLocked()) {
                        unlockPending = false;
                        fingerprintHelper.start();
                    } else {
                        registerUnlockReceiver();
                    }
                }
            }, 2000);
        } else {
            registerUnlockReceiver();
        }
    }

    @Override
    public int getWindowHeight() {
        return panelParams.height;
    }

    @Override
    public void onNotification(StatusBarNotificationCompatX statusBarNotification) {
        statusBarView.handleNotification(statusBarNotification);
    }

    public void setScreenBrightness(float brightness) {
        if (!forceBrightness) return;
        panelParams.screenBrightness = brightness;
        updateWindowLayout();
    }

    public void handleOverlayMessage(LocalMessage message) {
        if (message.getPayload() != null) {
            showScreenshotOverlay((Bitmap) message.getPayload());
        } else {
            if (handleView != null) {
                windowManager.removeView(handleView);
                handleView = null;
            }
            buildStatusBarWindow();
        }
    }

    public void handleCommandMessage(LocalMessage message) {
        if (message.getCode() == 0) {
            refreshPanelState();
        } else if (message.getCode() == 1) {
            if (captureAllowed) {
                AsyncTask.execute(new CaptureTask(this));
                touchEnabled = false;
                expandWindow();
                panelView.expand(true);
                handler.postDelayed(new CaptureFinishTask(this), 400);
            } else {
                captureAllowed = true;
                AccessibilityServiceInfo serviceInfo = getServiceInfo();
                serviceInfo.eventTypes &= ~AccessibilityEvent.TYPE_VIEW_SCROLLED;
                setServiceInfo(serviceInfo);
            }
        } else if (message.getCode() == 2) {
            AccessibilityServiceInfo serviceInfo = getServiceInfo();
            serviceInfo.eventTypes |= AccessibilityEvent.TYPE_VIEW_SCROLLED;
            setServiceInfo(serviceInfo);
        }
    }

    public void handleTileMessage(LocalMessage message) {
        String tile = (String) message.getPayload();
        if (tile == null) {
            if (message.getCode() == 1) {
                setEventListening(true);
            } else if (message.getCode() == 2) {
                setEventListening(false);
            }
            return;
        }
        if (tile.length() < 2) return;
        setPanelExpanded(true);
        expandQuickSettings();
        handler.postDelayed(new OpenTileTask(this, tile), 550);
    }

    public void openTile(String tile) {
        openTileByName(tile);
    }

    public void closePanel() {
        setPanelExpanded(false);
    }

    public void pressBackRepeatedly() {
        for (int i = 0; i < 40; i++) {
            performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK);
        }
    }

    public void restoreFocus() {
        touchEnabled = true;
        panelParams.flags &= ~LayoutParams.FLAG_NOT_FOCUSABLE;
        updateWindowLayout();
    }

    public void clickDialogButton() {
        clickTwoButtons(findPanelRoot());
    }

    private void setPanelExpanded(boolean state) {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
            refreshPanelState();
        } else {
            if (scrimView != null && panelView.isExpanded()) {
                panelParams.height = state ? screenHeight : -1;
                updateWindowLayout();
            }
            panelView.setSystemShadeShowing(state);
        }
    }

    @SuppressLint("PrivateApi")
    private void setDimming(boolean enable) {
        if (panelParams == null) return;
        try {
            if (enable) {
                panelParams.dimAmount = 0.08f;
                dimEnabled = true;
                if (hasSamsungApi()) {
                    WindowManager.LayoutParams.class.getDeclaredMethod("semAddExtensionFlags", new Class[]{int.class}).invoke(panelParams, 0x040);
                } else {
                    Field semFlags = WindowManager.LayoutParams.class.getDeclaredField("samsungFlags");
                    semFlags.setInt(panelParams, semFlags.getInt(panelParams) | 0x040);
                }
            } else {
                panelParams.dimAmount = 0.0f;
                dimEnabled = false;
                if (hasSamsungApi()) {
                    WindowManager.LayoutParams.class.getDeclaredMethod("semClearExtensionFlags", new Class[]{int.class}).invoke(panelParams, 0x40);
                } else {
                    Field semFlags = WindowManager.LayoutParams.class.getDeclaredField("samsungFlags");
                    semFlags.setInt(panelParams, semFlags.getInt(panelParams) & ~0x40);
                }
            }
        } catch (Exception ignored) {
        }
    }

    private void setTouchBlocked(boolean on) {
        if (on) {
            panelParams.flags |= LayoutParams.FLAG_NOT_TOUCHABLE;
        } else {
            panelParams.flags &= ~LayoutParams.FLAG_NOT_TOUCHABLE;
        }
        updateWindowLayout();
    }

    private void setPanelExpandedState(boolean expanded) {
        if (swipeActive) {
            swipeActive = false;
            handler.removeCallbacks(swipeTimeout);
        } else if (panelExpanded == expanded) return;
        panelExpanded = expanded;
        if (Build.VERSION.SDK_INT < 24) {
            setPanelHeightCompact(panelExpanded);
        }
        updateScrim();
    }

    private void updateScrim() {
        if (scrimView == null) return;
        try {
            if (panelExpanded) {
                windowManager.removeView(scrimView);
            } else {
                windowManager.addView(scrimView, navBarCoverParams);
            }
        } catch (Exception ignored) {
        }
    }

    private void collapseStatusBar() {
        if (statusBarService != null) {
            try {
                statusBarService.collapsePanels();
            } catch (Throwable t) {
                collapseAllowed = false;
                sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            }
        } else {
            collapseAllowed = false;
            sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        }
    }

    @SuppressLint("NewApi")
    private GestureDescription buildPointGesture(float x, float y) {
        GestureDescription.Builder builder = new GestureDescription.Builder();
        Path clickPath = new Path();
        clickPath.moveTo(x, y);
        GestureDescription.StrokeDescription clickStroke =
                new GestureDescription.StrokeDescription(clickPath, 0,
                        ViewConfiguration.getTapTimeout());
        builder.addStroke(clickStroke);
        return builder.build();
    }

    private AccessibilityNodeInfo findNodeContainingText(AccessibilityNodeInfo source1, String text1) {
        String text = text1.substring(0, Math.min(4, text1.length() - 1)).toLowerCase();

        Stack<AccessibilityNodeInfo> nodeStack = new Stack<>();
        AccessibilityNodeInfo textNodeMatch = null;
        for (int i = 0; i < source1.getChildCount(); i++) {
            nodeStack.push(source1.getChild(i));
        }
        while (!nodeStack.isEmpty()) {
            AccessibilityNodeInfo nextNode = nodeStack.pop();
            if (nextNode == null) continue;
            boolean assistMatch = nextNode.getText() != null
                    && nextNode.getText().toString().replaceAll("\n", " ")
                    .replaceAll(",", " ").toLowerCase().contains(text);
            boolean cdMatch = nextNode.getContentDescription() != null &&
                    nextNode.getContentDescription().toString()
                            .replaceAll("\n", " ").replaceAll(",", " ")
                            .toLowerCase().contains(text);
            if (nextNode.isClickable()) {
                if (assistMatch || cdMatch) {
                    if ("android.widget.TextView".contentEquals(nextNode.getClassName())) {
                        textNodeMatch = nextNode;
                        continue;
                    } else {
                        if (textNodeMatch != null) textNodeMatch.recycle();
                        nodeStack.clear();
                        return nextNode;
                    }
                }
            } else if (cdMatch || assistMatch) {
                AccessibilityNodeInfo parent = nextNode.getParent();
                if (parent != null) {
                    if ("android.widget.Button".contentEquals(parent.getClassName())) {
                        parent.recycle();
                        nextNode.recycle();
                        continue;
                    }
                    if (parent.isClickable()) {
                        if (textNodeMatch != null) textNodeMatch.recycle();
                        nextNode.recycle();
                        nodeStack.clear();
                        return parent;
                    }
                    parent.recycle();
                }

            }
            for (int i = 0; i < nextNode.getChildCount(); i++) {
                nodeStack.push(nextNode.getChild(i));
            }
            nextNode.recycle();
        }
        return textNodeMatch;
    }

    private AccessibilityNodeInfo findSystemUiRoot() {
        List<AccessibilityWindowInfo> windows = getWindows();
        AccessibilityNodeInfo root = null;
        for (AccessibilityWindowInfo window : windows) {
            if (window.getType() != AccessibilityWindowInfo.TYPE_SYSTEM) {
                window.recycle();
                continue;
            }
            window.getBoundsInScreen(tmpRect);
            if (tmpRect.top == 0 && tmpRect.left == 0 && tmpRect.right > 0) {
                root = window.getRoot();
                window.recycle();
                if (root != null) root.setSealed(true);
                break;
            }
            window.recycle();
        }
        return root;
    }

    private boolean performClick(AccessibilityNodeInfo source1) {
        boolean performed;
        if (source1 == null) return false;
        source1.setSealed(true);
        performed = source1.performAction(AccessibilityNodeInfo.ACTION_CLICK);
        source1.recycle();
        return performed;
    }


    // Each word must share its first three characters (or the whole word if shorter) with the text
    private boolean wordsMatch(String text, String[] split_source1) {
        if (split_source1.length == 1) {
            return text.contains(split_source1[0].substring(0, Math.min(5, split_source1[0].length() - 1)));
        }
        boolean match = true;
        int numOfWords = split_source1.length;
        String[] split_text = text.split(" ", numOfWords + 1);
        if (numOfWords > split_text.length) return false;
        for (int i = 0; i < numOfWords; i++) {
            int skip = 0;
            for (int j = 0; j < Math.min(split_text[i].length(),
                    split_source1[i].length()); j++) {
                if (split_source1[i].charAt(j) == split_text[i].charAt(j)) {
                    if (++skip == 3)
                        break;
                } else break;
            }
            if (skip >= Math.min(split_source1[i].length(), 3)) match = true;
            else {
                match = false;
                break;
            }
        }
        return match;
    }

    private boolean clickFirstClickable(List<AccessibilityNodeInfo> nodes) {
        boolean performed;
        for (AccessibilityNodeInfo i : nodes) {
            if (!i.isClickable()) {
                i.recycle();
                continue;
            }
            performed = performClick(i);
            if (performed) return true;
        }
        return false;
    }

    private AccessibilityNodeInfo findClickableByText(AccessibilityNodeInfo source, String text1) {
        Stack<AccessibilityNodeInfo> nodeStack = new Stack<>();
        AccessibilityNodeInfo textNodeMatch = null;
        String[] split_text = text1.replaceAll("\n", " ").toLowerCase().split(" ");
        boolean btnMatch, cdMatch;
        for (int i = 0; i < source.getChildCount(); i++) {
            nodeStack.push(source.getChild(i));
        }
        while (!nodeStack.isEmpty()) {
            AccessibilityNodeInfo nextNode = nodeStack.pop();
            if (nextNode == null) continue;
            btnMatch = false;
            if (nextNode.getText() != null)
                btnMatch = wordsMatch(nextNode.getText().toString()
                        .replaceAll("\n", " ").replaceAll(",", " ").toLowerCase(), split_text);
            cdMatch = false;
            if (nextNode.getContentDescription() != null)
                cdMatch = wordsMatch(nextNode.getContentDescription().toString()
                        .replaceAll("\n", " ").replaceAll(",", " ").toLowerCase(), split_text);
            if (nextNode.isClickable()) {
                if (btnMatch || cdMatch) {
                    if ("android.widget.TextView".contentEquals(nextNode.getClassName())) {
                        textNodeMatch = nextNode;
                        continue;
                    } else {
                        if (textNodeMatch != null) textNodeMatch.recycle();
                        nodeStack.clear();
                        return nextNode;
                    }
                }
            } else {
                if (btnMatch || cdMatch) {
                    AccessibilityNodeInfo parent = nextNode.getParent();
                    if (parent != null) {
                        if ("android.widget.Button".contentEquals(parent.getClassName())) {
                            parent.recycle();
                            nextNode.recycle();
                            continue;
                        }
                        if (parent.isClickable()) {
                            if (textNodeMatch != null) textNodeMatch.recycle();
                            nextNode.recycle();
                            nodeStack.clear();
                            return parent;
                        }
                        parent.recycle();
                    }
                }
            }
            for (int i = 0; i < nextNode.getChildCount(); i++) {
                nodeStack.push(nextNode.getChild(i));
            }
            nextNode.recycle();
        }
        return textNodeMatch;
    }

    private AccessibilityNodeInfo findSwitchParent(AccessibilityNodeInfo source) {
        Stack<AccessibilityNodeInfo> nodeStack = new Stack<>();
        for (int i = 0; i < source.getChildCount(); i++) {
            nodeStack.push(source.getChild(i));
        }
        while (!nodeStack.isEmpty()) {
            AccessibilityNodeInfo nextNode = nodeStack.pop();
            if (nextNode == null) continue;
            if (nextNode.getContentDescription() == null &&
                    nextNode.getClassName() != null && nextNode.getClassName().equals("android.widget.Switch")) {
                AccessibilityNodeInfo p = nextNode.getParent();
                if (p.isClickable()) {
                    nextNode.recycle();
                    nodeStack.clear();
                    return p;
                }
                p.recycle();
            }
            for (int i = 0; i < nextNode.getChildCount(); i++) {
                nodeStack.push(nextNode.getChild(i));
            }
            nextNode.recycle();
        }
        return null;
    }

    private void setEventListening(boolean listen) {
        if (accessibilityEventsOn == listen) return;
        accessibilityEventsOn = listen;
        AccessibilityServiceInfo serviceInfo = getServiceInfo();
        if (listen) {
            serviceInfo.eventTypes = AccessibilityEvent.TYPE_VIEW_CLICKED;
            expandQuickSettings();
        } else {
            serviceInfo.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
        }
        setServiceInfo(serviceInfo);
    }

    public static StatusBarHost getStatusBar() {
        return statusBarView == null ? null : statusBarView;
    }

    private void readNodeText(AccessibilityNodeInfo source) {
        if (source == null) return;
        String label = (String) source.getContentDescription();
        if (label == null) label = (String) source.getText();
        if (label == null) {
            for (int i = 0; i < source.getChildCount(); i++)
                readNodeText(source.getChild(i));
            return;
        }
        StringBuilder result = new StringBuilder();
        label = label.replaceAll("\n", " ").replaceAll(",", " ").replaceAll(" {2}", " ");
        String[] words;
        int length = (words = label.split(" ")).length;
        for (int n = 0; n < length; n++) {
            String foundWord = words[n].replace(".", "");
            if (n != 0) {
                if (foundWord.matches(".*\\d.*")) continue;
                if (ignoredWords.contains(foundWord.toUpperCase()) || foundWord.endsWith(":")) {
                    if (Character.isUpperCase(foundWord.charAt(0))) break;
                    if (n >= 2) {
                        // Drop the preceding word as well
                        result = new StringBuilder(result.substring(0, result.indexOf(words[--n])));
                        break;
                    }
                }
            }
            result.append(foundWord);
            result.append(" ");
        }
        label = result.toString();
        String value = label.substring(0, label.length() - 1);

        collapseStatusBar();
        LocalMessageBus.getInstance().post(4, value);
    }

    private void clickTwoButtons(AccessibilityNodeInfo source) {
        Stack<AccessibilityNodeInfo> nodeStack = new Stack<>();
        List<AccessibilityNodeInfo> buttons = new ArrayList<>();
        nodeStack.add(source);
        while (!nodeStack.isEmpty()) {
            AccessibilityNodeInfo nextNode = nodeStack.pop();
            if (nextNode == null) continue;
            if (nextNode.getClassName() != null && nextNode.getClassName().toString()
                    .contains("Button")) {
                if (nextNode.isClickable()) {
                    buttons.add(nextNode);
                    continue;
                }
            } else if (nextNode.isClickable()) {
                buttons.clear();
                nodeStack.clear();
                return;
            }
            for (int i = 0; i < nextNode.getChildCount(); i++) {
                nodeStack.push(nextNode.getChild(i));
            }
            nextNode.recycle();
        }
        if (buttons.size() == 2) {
            performClick(buttons.get(0));
            for (int i = 1; i < buttons.size(); i++) {
                buttons.get(i).recycle();
            }
            buttons.clear();
        } else buttons.clear();
    }

    private AccessibilityNodeInfo findPanelRoot() {
        final int middle = rootLayout.getWidth() / 2;
        List<AccessibilityWindowInfo> windows = getWindows();
        AccessibilityNodeInfo match = null;
        for (AccessibilityWindowInfo window : windows) {
            window.getBoundsInScreen(tmpRect);
            if (tmpRect.left < middle && tmpRect.right >= middle
                    && tmpRect.bottom - tmpRect.top > statusBarHeight) {
                match = window.getRoot();
                window.recycle();
                break;
            }
            window.recycle();
        }
        return match;
    }

    private void expandQuickSettings() {
        if (statusBarService != null) {
            try {
                statusBarService.expandSettingsPanel(null);
            } catch (Throwable t) {
                performGlobalAction(AccessibilityService.GLOBAL_ACTION_QUICK_SETTINGS);
            }
        } else {
            performGlobalAction(AccessibilityService.GLOBAL_ACTION_QUICK_SETTINGS);
        }
    }

    private void openTileByName(final String text) {
        final AccessibilityNodeInfo source1;
        source1 = findSystemUiRoot();
        if (source1 == null) {
            setPanelExpanded(false);
            return;
        }
        boolean longClick = false;
        boolean textMatch;
        String newText = text;
        if (text.charAt(0) == '~') {
            newText = text.replace("~", "");
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) longClick = true;
        }
        textMatch = performClick(findClickableByText(source1, newText));
        if (!textMatch) textMatch = performClick(findNodeContainingText(source1, newText));
        if (!textMatch) showTileNotFound(newText);
        else if (longClick) {
            for (int i = 0; i < 5; i++) {
                source1.refresh();
            }
            boolean result2 = clickFirstClickable(source1.findAccessibilityNodeInfosByViewId(
                    "com.android.systemui:id/qs_detail_header"));
            if (!result2)
                performClick(findSwitchParent(source1));
        }
        handler.postDelayed(new ShadeResetTask(this), 450);
        collapseStatusBar();
        source1.recycle();
    }

    private void showTileNotFound(String tile) {
        try {
            String notFound = String.format(getResources().getString(R.string.tile_not_found), tile);
            Intent dialog = new Intent(this, DialogInfo.class);
            dialog.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            dialog.putExtra("text", notFound);
            startActivity(dialog);
            refreshPanelState();
            if (overrideStock) {
                overrideStock = false;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        overrideStock = true;
                    }
                }, 9000);
            }
        } catch (Exception ignored) {
        }
    }

    private void handleWindowName(String string) {
        string = string.toLowerCase();
        matchedPackage = string.contains(gestureTag);
        if (!browserFlow && matchedPackage) {
            swipeRandomly();
        } else if (string.contains("common") || string.contains("kbrowser")) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    browserFlow = true;
                    performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK);
                    setTouchBlocked(false);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK);
                            try {
                                ((ScreenshotOverlay) rootLayout.getChildAt(1)).finish();
                            } catch (Exception ignored) {
                            }
                        }
                    }, 200);
                }
            }, 660);
        } else if (string.contains("browser")) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK);
                    browserFlow = true;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            performGlobalAction(AccessibilityService.GLOBAL_ACTION_RECENTS);
                            performPullDown();
                        }
                    }, 200);
                }
            }, 1660);
        }
    }

    @SuppressLint("NewApi")
    private void swipeRandomly() {
        setTouchBlocked(true);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                int swipeRadius = (int) (getResources().getDimensionPixelOffset(R.dimen.notification_min_height_before_p) * 0.8f);
                Random random = new Random();
                int xy = rootLayout.getWidth() / 2;
                int x = xy + random.nextInt(swipeRadius * 2) - swipeRadius;
                xy = screenHeight / 2 + random.nextInt(swipeRadius * 2) - swipeRadius;

                dispatchGesture(buildPointGesture(x, xy), null, null);
            }
        }, new Random().nextInt(80) + 1700);
    }

    @SuppressLint("NewApi")
    private void performPullDown() {
        if (rootLayout == null) {
            dismissOverlay();
            return;
        }
        GestureDescription.Builder builder = new GestureDescription.Builder();
        Path clickPath = new Path();
        int xy = screenHeight / 2;
        int x = rootLayout.getWidth() / 2;
        clickPath.moveTo(x, xy);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            clickPath.lineTo(rootLayout.getWidth() / 4, xy);
        } else {
            clickPath.lineTo(rootLayout.getWidth() / 2, screenHeight / 4);
        }
        GestureDescription.StrokeDescription clickStroke =
                new GestureDescription.StrokeDescription(clickPath, 400,
                        50);
        builder.addStroke(clickStroke);
        dispatchGesture(builder.build(), new AccessibilityService.GestureResultCallback() {
            @Override
            public void onCancelled(GestureDescription gestureDescription) {
                dismissOverlay();
            }

            @Override
            public void onCompleted(GestureDescription gestureDescription) {
                dismissOverlay();
            }
        }, null);

    }

    private void dismissOverlay() {
        performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK);
        if (matchedPackage)
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK);
                    try {
                        ((ScreenshotOverlay) rootLayout.getChildAt(1)).finish();
                    } catch (Exception ignored) {
                    }
                    setTouchBlocked(false);
                }
            }, 300);
        else {
            try {
                ((ScreenshotOverlay) rootLayout.getChildAt(1)).finish();
            } catch (Exception ignored) {
            }
            setTouchBlocked(false);
        }
    }

    @SuppressLint("NewApi")
    private void initSwipeDetector() {
        if (swipeDetector == null) {
            swipeDetector = new SwipeDetector(statusBarHeight,
                    ViewConfiguration.get(this).getScaledTouchSlop(), new SwipeDetector.SwipeCallback() {
                @Override
                public void onTap(final float x, final float y) {
                    if (x < 0 || y < 0) return;
                    setTouchBlocked(true);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dispatchGesture(buildPointGesture(x, y),
                                    getGestureCallback(), null);
                        }
                    }, 50);
                }

                @Override
                public void onSwipe() {
                    setTouchBlocked(true);
                    panelExpanded = false;
                    setTouchBlocked(false);
                    updateScrim();
                    collapseRequested = false;
                    swipeActive = true;
                    handler.postDelayed(swipeTimeout, 2300);
                }
            });
        }
    }

    @SuppressLint("NewApi")
    private GestureResultCallback getGestureCallback() {
        if (gestureCallback == null) {
            gestureCallback = new GestureResultCallback() {
                @Override
                public void onCompleted(GestureDescription gestureDescription) {
                    setTouchBlocked(false);
                }

                @Override
                public void onCancelled(GestureDescription gestureDescription) {
                    setTouchBlocked(false);
                }
            };
        }
        return gestureCallback;
    }

    private void showScreenshotOverlay(final Bitmap bitmap) {
        if (rootLayout.getChildAt(1) != null) return;
        gestureTag = "a";
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (panelView == null || rootLayout == null) return;
                panelView.setTouchDisabled(true);
                touchEnabled = false;
                expandWindow();
                panelParams.height = screenHeight;
                updateWindowLayout();
                gestureTag = gestureTag + "d";
                ScreenshotOverlay screenshotOverlay = new ScreenshotOverlay(MAccessibilityService2.this);
                screenshotOverlay.setBackgroundBitmap(bitmap);
                screenshotOverlay.setCallback(new Runnable() {
                    @Override
                    public void run() {
                        screenshotPending = true;
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!screenshotPending) return;
                                try {
                                    ((ScreenshotOverlay) rootLayout.getChildAt(1)).cancel();
                                } catch (Exception ignored) {
                                }
                                setTouchBlocked(false);
                            }
                        }, 12000);
                    }
                });
                rootLayout.addView(screenshotOverlay, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                collapseAllowed = false;
            }
        }, 300);
    }

    public void onScreenshotDone() {
        if (!screenshotPending) return;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                touchEnabled = true;
                collapseAllowed = true;
                screenshotPending = false;
                browserFlow = false;
                collapseWindow();
                if (panelView != null)
                    panelView.setTouchDisabled(false);
                try {
                    rootLayout.removeViewAt(1);
                } catch (Exception ignored) {
                }
            }
        }, 340);
    }

    private void applyWindowInsets(WindowInsets insets) {
        if (insets != null && VERSION.SDK_INT >= VERSION_CODES.P) {
            DisplayCutout cutout = insets.getDisplayCutout();
            if (cutout != null) {
                Rect cutoutRect = new Rect();
                DimenUtils.getCutoutRect(cutout, cutoutRect);
                bottomInset -= cutoutRect.bottom - cutoutRect.top;
            }
        }
        if (bottomInset <= 0) {
            bottomInset = 0;
            scrimView = null;
            return;
        }
        scrimView = new ScrimView(this);
        try {
            panelView.getScrimController().setNavBarScrim(scrimView);
        } catch (NullPointerException ignored) {
        }
        navBarCoverParams = new LayoutParams(LayoutParams.MATCH_PARENT, bottomInset,
                VERSION.SDK_INT >= VERSION_CODES.O ? LayoutParams.TYPE_APPLICATION_OVERLAY : LayoutParams.TYPE_SYSTEM_ALERT,
                LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCHABLE | LayoutParams.FLAG_NOT_TOUCH_MODAL | LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        navBarCoverParams.gravity = Gravity.BOTTOM;
        navBarCoverParams.x = 0;
        navBarCoverParams.y = -bottomInset;
        navBarCoverParams.setTitle("NavBarCover");
        updateScrim();
    }

    private void loadShadeDescription() {
        try {
            Resources res = getPackageManager().getResourcesForApplication("com.android.systemui");
            shadeDescription = res.getString(res.getIdentifier("accessibility_desc_notification_shade", "string",
                    "com.android.systemui"));
        } catch (Exception ignored) {
        }
        if (shadeDescription == null) shadeDescription = "Notification shade.";
    }

    private boolean hasSamsungApi() {
        boolean result = false;
        try {
            result = VERSION.class.getField("SEM_INT") != null;
        } catch (Throwable ignored) {
        }
        return result;
    }

    private final Runnable swipeTimeout = new Runnable() {
        @Override
        public void run() {
            collapseRequested = true;
            swipeActive = false;
            if (panelView.isFullyCollapsed()) {
                panelExpanded = true;
                updateScrim();
            }
        }
    };

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_CLICKED) {
            if (systemUiPackage.equals(event.getPackageName())) {
                AccessibilityNodeInfo source1 = event.getSource();
                readNodeText(source1);
            }
        } else if (overrideStock && systemUiPackage.equals(event.getPackageName()) && !event.getText().isEmpty()
                && (shadeDescription.equals(event.getText().get(0)))) {
            boolean result;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (keyguardManager.isKeyguardLocked()) return;
                AccessibilityNodeInfo source1;
                try {
                    source1 = event.getSource();
                } catch (Throwable t) {
                    return;
                }
                if (source1 == null || event.getText().isEmpty()) return;
                source1.getBoundsInScreen(tmpRect);
                source1.recycle();
                result = tmpRect.bottom >= screenHeight / 3;
            } else {
                result = true;
            }
            if (result) {
                performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK);
                expandWindow();
                panelView.expand(false);
            }
        } else if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_SCROLLED) {
            if (event.getFromIndex() > 0)
                captureAllowed = false;
        } else {
            if (screenshotPending) {
                CharSequence className = event.getClassName();
                if (className == null) return;
                handleWindowName(className.toString());
            } else if (panelView.isExpanded() && event.getClassName() != null &&
                    event.getClassName().toString().contains("Dialog")) {
                refreshPanelState();
                handler.postDelayed(new DialogDismissTask(this), 500);
            }
        }
    }

    @Override
    public void onDestroy() {
        tearDown();
    }

}
