package com.welvelia.pns.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.compat.Compatibility;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.view.Surface;

import java.lang.reflect.Proxy;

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

    @Test
    public void closesTheImageReaderOnceTheCaptureStops() throws Exception {
        ActivityController<ScreenImageForBlurActivity> controller = Robolectric.buildActivity(ScreenImageForBlurActivity.class).create();
        ScreenImageForBlurActivity activity = controller.get();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        for (int i = 0; i < 100 && activity.mHandler == null; i++) {
            Thread.sleep(10);
        }
        // the app targets SDK 29, where a projection's callback may come after its virtual display
        Compatibility.setBehaviorChangeDelegate(new Compatibility.BehaviorChangeDelegate() {
            @Override
            public boolean isChangeEnabled(long changeId) {
                return changeId != 269849258L; // MediaProjection's MEDIA_PROJECTION_REQUIRES_CALLBACK, from SDK 34 on
            }
        });
        // the system's side of a granted projection: stop() tells the callback it started with
        IMediaProjectionCallback[] started = new IMediaProjectionCallback[1];
        Binder token = new Binder();
        IMediaProjection granted = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "start": started[0] = (IMediaProjectionCallback) args[0]; return null;
                        case "stop": started[0].onStop(); return null;
                        case "asBinder": return token;
                        case "applyVirtualDisplayFlags": return args[0];
                        default: return method.getReturnType() == boolean.class ? true : method.getReturnType() == int.class ? 0 : null;
                    }
                });
        token.attachInterface(granted, IMediaProjection.class.getName());
        Bundle extras = new Bundle();
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token);
        try {
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtras(extras));
        } finally {
            Compatibility.clearBehaviorChangeDelegate();
        }

        // a frame reaches the reader: the projection stops, and the reader goes with it
        Surface surface = activity.imageReader.getSurface();
        surface.unlockCanvasAndPost(surface.lockCanvas(null));
        Thread thread = activity.mHandler.getLooper().getThread();
        thread.join(2000);
        assertFalse(thread.isAlive());
        assertTrue(activity.isFinishing());
        assertThrows(IllegalStateException.class, activity.imageReader::acquireLatestImage);
        controller.destroy();
    }
}
