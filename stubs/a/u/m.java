// Stand-in for the Google Mobile Ads SDK, which can't be had here: only the members TreyShadesApplication calls.
package a.u;

import android.util.Log;

public class m {
    public static void T(String message) {
        Log.i("Ads", message);
    }

    public static void Q(String message, Throwable error) {
        Log.w("Ads", message, error);
    }
}
