package com.welvelia.pns.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ScreenImageForBlurActivityTest {

    @Test
    public void asksForScreenCaptureWhenCreated() throws InterruptedException {
        ActivityController<ScreenImageForBlurActivity> controller = Robolectric.buildActivity(ScreenImageForBlurActivity.class).create();
        ScreenImageForBlurActivity activity = controller.get();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(109, request.requestCode);
        for (int i = 0; i < 100 && activity.mHandler == null; i++) {
            Thread.sleep(10);
        }
        assertNotNull(activity.mHandler);
        assertEquals(false, activity.mHandler.getLooper() == activity.getMainLooper());

        // declined: the activity goes, and its handler's thread with it
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
        controller.destroy();
        Thread thread = activity.mHandler.getLooper().getThread();
        thread.join(1000);
        assertFalse(thread.isAlive());
    }
}
