// Stand-in for the Google Mobile Ads SDK, which can't be had here: only the members TreyShadesApplication calls.
package b.b.b.a.e.a;

import android.content.Context;

/** The SDK's flags. */
public class h0 {
    public static final x<Boolean> d = new x<>(false);

    public static void a(Context context) {
    }
}
