package com.welvelia.pns.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ScreenImageForBlurActivityTest {

    @Test
    public void asksForScreenCaptureWhenCreated() throws InterruptedException {
        ScreenImageForBlurActivity activity = Robolectric.buildActivity(ScreenImageForBlurActivity.class).create().get();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(109, request.requestCode);
        for (int i = 0; i < 100 && activity.mHandler == null; i++) {
            Thread.sleep(10);
        }
        assertNotNull(activity.mHandler);
        assertEquals(false, activity.mHandler.getLooper() == activity.getMainLooper());
        activity.mHandler.getLooper().quit();
    }
}
