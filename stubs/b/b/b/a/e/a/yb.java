// Stand-in for the Google Mobile Ads SDK, which can't be had here: only the members TreyShadesApplication calls.
package b.b.b.a.e.a;

import android.content.Context;

/** The mobile ads settings manager: one per process. */
public class yb {
    private static final yb instance = new yb();
    public final Object c = new Object();
    public ya d;
    public boolean e;
    public boolean f;
    public zb i;

    public static yb c() {
        return instance;
    }

    public void b(Context context) {
        if (d == null) {
            d = new ya();
        }
    }

    public String a() {
        return "0.0.0";
    }
}
