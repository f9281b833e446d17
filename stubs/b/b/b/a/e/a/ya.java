// Stand-in for the Google Mobile Ads SDK, which can't be had here: only the members TreyShadesApplication calls.
package b.b.b.a.e.a;

import android.os.RemoteException;

import b.b.b.a.c.b_2;

/** The remote ads manager; with no ads service here it only keeps what it is handed. */
public class ya {
    public k3 adapterCreator;
    public boolean initialized;
    public b_2<xb> statusListener;

    public void r2(k3 creator) throws RemoteException {
        adapterCreator = creator;
    }

    public void z() throws RemoteException {
        initialized = true;
    }

    public void r3(String appId, b_2<xb> listener) throws RemoteException {
        statusListener = listener;
    }
}
