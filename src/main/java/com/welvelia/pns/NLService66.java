package com.welvelia.pns;

import android.content.Intent;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import events.dispatch.core.DispatchListener;
import events.dispatch.core.Dispatcher;

public class NLService66 extends NotificationListenerService {
    private DispatchListener refreshListener;

    public interface CancelCallback {
        void cancelOne(String key);
        void cancelAll();
    }

    private NLService.CancelCallback cancelCallback = new NLService.CancelCallback() {
        @Override
        public void cancel(String key) {
            try {
                cancelNotification(key);
            } catch (SecurityException ignored) {
            }
        }

        @Override
        public void cancelAll() {
            try {
                cancelAllNotifications();
            } catch (SecurityException ignored) {
            }
        }
    };

    private void refreshNotifications() {
        if(MAccessibilityService6.statusBarWindow == null) {
            return;
        }
        MAccessibilityService6.statusBarWindow.setNoMan(cancelCallback);
        if (MAccessibilityService6.statusBarWindow.hasLoadedNotifications()) {
            return;
        }
        try {
            MAccessibilityService6.statusBarWindow.loadNotifications(getActiveNotifications(), getCurrentRanking());
        } catch (Exception ignored) {
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    @Override
    public void onDestroy() {
        Dispatcher.getInstance().unregister(2);
    }

    @Override
    public void onListenerConnected() {
        if (refreshListener != null) {
            refreshListener = null;
            Dispatcher.getInstance().unregister(2);
        } else {
            refreshNotifications();
        }
        refreshListener = event -> refreshNotifications();
        Dispatcher.getInstance().register(2, refreshListener);
    }

    @Override
    public void onListenerDisconnected() {
        Dispatcher.getInstance().unregister(2);
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn, RankingMap rankingMap) {
        if (MAccessibilityService6.statusBarWindow == null || sbn == null) {
            return;
        }
        if (sbn.getPackageName().equals("android") && sbn.getNotification().largeIcon != null) {
            // System notifications that carry a large icon are skipped
            return;
        }
        MAccessibilityService6.statusBarWindow.addNotification(sbn, rankingMap);
    }

    @Override
    public void onNotificationRankingUpdate(RankingMap rankingMap) {
        if (MAccessibilityService6.statusBarWindow == null || rankingMap == null) {
            return;
        }
        MAccessibilityService6.statusBarWindow.updateRanking(rankingMap);
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn, RankingMap rankingMap) {
        if (MAccessibilityService6.statusBarWindow == null || sbn == null) {
            return;
        }
        MAccessibilityService6.statusBarWindow.removeNotification(sbn.getKey(), rankingMap);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY_COMPATIBILITY;
    }
}
