package com.welvelia.pns.stack;

import android.service.notification.StatusBarNotification;

// One notification of the panel.
public class NotificationEntry {
    public final StatusBarNotification sbn;

    public NotificationEntry(StatusBarNotification sbn) {
        this.sbn = sbn;
    }

    public String getKey() {
        return sbn.getKey();
    }
}
