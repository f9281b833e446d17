package com.welvelia.shades;

import static org.junit.Assert.assertTrue;

import b.b.b.a.e.a.yb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TreyShadesApplicationTest {

    @Test
    public void startsTheAdsSdk() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof TreyShadesApplication);
        assertTrue(yb.c().e);
        assertTrue(yb.c().d.initialized);
    }
}
