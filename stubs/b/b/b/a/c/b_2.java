// Stand-in for the Google Mobile Ads SDK, which can't be had here: only the members TreyShadesApplication calls.
package b.b.b.a.c;

/** Wraps an object handed to the remote side. */
public class b_2<T> {
    public final T a;

    public b_2(T wrapped) {
        this.a = wrapped;
    }
}
