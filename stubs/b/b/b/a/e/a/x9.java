// Stand-in for the Google Mobile Ads SDK, which can't be had here: only the members TreyShadesApplication calls.
package b.b.b.a.e.a;

/** Reads flags; with no server, each flag has its default value. */
public class x9 {
    public static final x9 a = new x9();
    public final x9 f = this;

    public <T> T a(x<T> flag) {
        return flag.defaultValue;
    }
}
