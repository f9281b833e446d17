// Stand-in for the Google Mobile Ads SDK, which can't be had here: only the members TreyShadesApplication calls.
package b.b.b.a.e.a;

import android.content.Context;

/** The ads library's loader. */
public class g3 {
    public static g3 a;
    public Context context;

    public void a(Context context, String appId) {
        this.context = context;
    }
}
