// Stand-in for the Google Mobile Ads SDK, which can't be had here: only the members TreyShadesApplication calls.
package b.b.b.a.e.a;

/** A flag with its default value. */
public class x<T> {
    final T defaultValue;

    public x(T defaultValue) {
        this.defaultValue = defaultValue;
    }
}
