// Stand-in for the Google Mobile Ads SDK, which can't be had here: only the members TreyShadesApplication calls.
package b.b.b.a.e.a;

import android.content.Context;

/** Listens for the end of initialization. */
public class xb {
    final yb manager;
    final Context context;

    public xb(yb manager, Context context) {
        this.manager = manager;
        this.context = context;
    }
}
