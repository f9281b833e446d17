// Stand-in for the Google Mobile Ads SDK, which can't be had here: only the members TreyShadesApplication calls.
package b.b.b.a.e.a;

/** The adapter creator handed to the remote manager. */
public class k3 {
}
