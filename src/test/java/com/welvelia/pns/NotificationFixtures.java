package com.welvelia.pns;

import android.app.Notification;
import android.os.Process;
import android.service.notification.NotificationListenerService.Ranking;
import android.service.notification.NotificationListenerService.RankingMap;
import android.service.notification.StatusBarNotification;

import org.robolectric.RuntimeEnvironment;

// Notifications and rankings as the system hands them to a listener.
public class NotificationFixtures {

    public static Notification notification(String title, String text) {
        return new Notification.Builder(RuntimeEnvironment.getApplication(), "chat")
                .setSmallIcon(android.R.drawable.star_on)
                .setContentTitle(title)
                .setContentText(text)
                .build();
    }

    public static StatusBarNotification sbn(int id, Notification notification) {
        return new StatusBarNotification("com.example.chat", "com.example.chat", id, null, Process.myUid(), 0,
                notification, Process.myUserHandle(), null, System.currentTimeMillis());
    }

    // Ranks the keys in the order given.
    public static RankingMap ranking(String... keys) {
        Ranking[] rankings = new Ranking[keys.length];
        for (int i = 0; i < keys.length; i++) {
            rankings[i] = new Ranking();
            rankings[i].populate(keys[i], i, true, 0, 0, 3, null, null, null, null, null, true, 0, false, 0,
                    false, null, null, false, false, false, null, 0, false, 0, false);
        }
        return new RankingMap(rankings);
    }
}
