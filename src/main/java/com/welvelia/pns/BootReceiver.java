/*
 * Handles boot broadcasts: when gift notifications are enabled and the stored premium value falls
 * outside a fixed range, it moves a lapsed gift ready time into the future, saves it and informs
 * the prefs helper, then schedules the gift notification.
 */
package com.welvelia.pns;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.welvelia.pns.util.GiftNotifyReceiver;
import com.welvelia.pns.util.GiftPrefsHelper;

import java.util.concurrent.TimeUnit;

public class BootReceiver extends BroadcastReceiver {
    public BootReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Only boot-complete and the two quick-boot power-on actions continue; a null action also
        // returns early.
        if (action == null || !(action.equals(Intent.ACTION_BOOT_COMPLETED)
                || action.equals("android.intent.action.QUICKBOOT_POWERON")
                || action.equals("com.htc.intent.action.QUICKBOOT_POWERON"))) {
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs.getBoolean("giftNotifications", false)) {
            if (!hasPremiumSignature(prefs)) {
                boolean changed = false;
                // A missing entry reads as -1, which stays in the past after the first shift, so
                // it ends at now plus 12 hours.
                long readyAt = prefs.getLong("giftReadyAt", -1);
                long time = System.currentTimeMillis();
                // A ready time that passed while the device was off is moved forward by 12 hours,
                // or to 12 hours from now if that is still in the past.
                if (readyAt < time) {
                    readyAt = readyAt + TimeUnit.HOURS.toMillis(12);
                    changed = true;
                }
                if (readyAt < time) {
                    readyAt = System.currentTimeMillis() + TimeUnit.HOURS.toMillis(12);
                    changed = true;
                }
                if (changed) {
                    prefs.edit().putLong("giftReadyAt", readyAt).apply();
                    GiftPrefsHelper.onReadyTimeChanged(prefs);
                }
                // Scheduling runs whether or not the time changed.
                GiftNotifyReceiver.scheduleGiftNotification(context, readyAt);
            }
        }
    }

    public static boolean hasPremiumSignature(SharedPreferences prefs) {
        int s = prefs.getInt("premiumSignature", 0);
        // True only for stored values 119 to 331 inclusive; the default 0 when unset gives false.
        return s >= 119 && s <= 331;
    }
}
