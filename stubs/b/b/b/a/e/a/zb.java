// Stand-in for the Google Mobile Ads SDK, which can't be had here: only the members TreyShadesApplication calls.
package b.b.b.a.e.a;

/** The initialization status given when initialization is unavailable. */
public class zb {
    final yb manager;

    public zb(yb manager) {
        this.manager = manager;
    }
}
