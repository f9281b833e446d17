/*
 * Runs a guarded one-time initialization in the application's onCreate. It locks on the c field of
 * the object from yb.c() and skips the body when flag e or f is already set. Inside, it sets e
 * first and then makes a fixed sequence of calls on g3, that object and its d field, including
 * registering an xb listener. Depending on h0.d and the string from a(), it may log a notice and
 * assign field i.
 */
package com.welvelia.shades;

import a.u.m;

import android.app.Application;
import android.os.RemoteException;

import b.b.b.a.c.b_2;
import b.b.b.a.e.a.g3;
import b.b.b.a.e.a.h0;
import b.b.b.a.e.a.k3;
import b.b.b.a.e.a.x;
import b.b.b.a.e.a.x9;
import b.b.b.a.e.a.xb;
import b.b.b.a.e.a.ya;
import b.b.b.a.e.a.yb;
import b.b.b.a.e.a.zb;

public class TreyShadesApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // 初始化谷歌移动广告
        yb settingManager = yb.c();
        // Holding this lock makes the flag check and the flag set atomic for threads that use the
        // same lock.
        synchronized (settingManager.c) {
            if (!settingManager.e && !settingManager.f) {
                // e is set before the calls, so it stays set even when a call below throws.
                settingManager.e = true;
                try {
                    // g3.a is created only when null, then reused.
                    if (g3.a == null) {
                        g3.a = new g3();
                    }
                    g3.a.a(this, null);
                    settingManager.b(this);
                    settingManager.d.r2(new k3());
                    settingManager.d.z();
                    ya remoteManager = settingManager.d;
                    xb statusListener = new xb(settingManager, this);
                    remoteManager.r3(null, new b_2<>(statusListener));
                    h0.a(this);
                    x<Boolean> flag = h0.d;
                    // The notice and zb are used only when the flag check fails and a() does not
                    // end in "0".
                    if (!x9.a.f.a(flag) && !settingManager.a().endsWith("0")) {
                        m.T("Google Mobile Ads SDK initialization functionality unavailable for this session. Ad requests can be made at any time.");
                        settingManager.i = new zb(settingManager);
                    }
                } catch (RemoteException e) {
                    // Logged and not rethrown, so application startup continues.
                    m.Q("MobileAdsSettingManager initialization failed", e);
                }
            }
        }
    }
}
