package com.welvelia.pns.util;

import android.content.SharedPreferences;

public class GiftPrefsHelper {
    // Whether the gift for the current ready time was announced.
    static final String KEY_ANNOUNCED = "gift_announced";

    // Keeps what hangs on giftReadyAt in step after it moved: the new gift is not announced yet.
    public static void onReadyTimeChanged(SharedPreferences prefs) {
        prefs.edit().putBoolean(KEY_ANNOUNCED, false).apply();
    }
}
