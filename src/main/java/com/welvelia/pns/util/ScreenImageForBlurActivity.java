/*
 * Asks the user for screen-capture permission, mirrors the screen into an ImageReader through a
 * virtual display, keeps the first frame as a Bitmap in a static field, then tears everything down
 * and finishes. onCreate sends the permission request and starts a looper thread that supplies
 * mHandler, on which every later callback runs. onActivityResult turns the granted result into a
 * projection and builds the display. The first frame posts a stop, and the projection's onStop
 * then posts the release of display, reader, callback and looper thread.
 */
package com.welvelia.pns.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.widget.Toast;

import java.nio.ByteBuffer;

public class ScreenImageForBlurActivity extends Activity {

    Handler mHandler;
    private MediaProjectionManager projectionManager;
    /**
     * Static so the static StopRunnable can reach it; holds the projection from the latest granted
     * request.
     */
    static MediaProjection projection;
    // The last frame grabbed, for the blur behind the panel.
    static Bitmap screenImage;
    private int displayWidth;
    private int displayHeight;
    ImageReader imageReader;
    VirtualDisplay virtualDisplay;
    /**
     * Set once a frame has become a bitmap, so later frames are ignored.
     */
    private boolean captured;

    private void setupVirtualDisplay() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        displayWidth = metrics.widthPixels;
        displayHeight = metrics.heightPixels;
        // Real metrics give the full screen size, so the frame covers the whole display; one
        // buffer suffices because only the latest image is taken.
        imageReader = ImageReader.newInstance(displayWidth, displayHeight, PixelFormat.RGBA_8888, 1);
        virtualDisplay = projection.createVirtualDisplay("screenCAP", displayWidth, displayHeight, metrics.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC | DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY, imageReader.getSurface(), null, mHandler);
        imageReader.setOnImageAvailableListener(new ImageAvailableHandler(), mHandler);
    }

    private void requestScreenCapture() {
        try {
            // Request code 109 is matched in onActivityResult.
            startActivityForResult(projectionManager.createScreenCaptureIntent(), 109);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "Unfortunately, screen recording isn't supported on your device.", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 109) {
            // Null when the user declines, since getMediaProjection returns null for any result
            // other than RESULT_OK.
            projection = projectionManager.getMediaProjection(resultCode, data);
            if (projection != null) {
                setupVirtualDisplay();
                // Registered after the display exists; its onStop drives the whole cleanup.
                projection.registerCallback(new ProjectionCallback(), mHandler);
            } else {
                finish();
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        requestScreenCapture();
        // The handler this thread creates is only used once the permission result arrives.
        new CaptureStarter(this).start();
    }

    private void postRelease() {
        // Runs the stop on the handler thread; stopping the projection triggers
        // ProjectionCallback.onStop.
        mHandler.post(new StopRunnable(this));
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // With no capture started, nothing else ends the handler's thread.
        if (virtualDisplay == null && mHandler != null) {
            mHandler.getLooper().quitSafely();
        }
    }

    class ProjectionCallback extends MediaProjection.Callback {
        private ProjectionCallback() {
        }

        @Override
        public void onStop() {
            mHandler.post(new StopCallbackRunnable(this));
        }
    }

    private class ImageAvailableHandler implements ImageReader.OnImageAvailableListener {
        @Override
        public void onImageAvailable(ImageReader reader) {
            // Frames may keep arriving until the stop takes effect; only the first is converted.
            if (captured) {
                return;
            }
            Bitmap bitmap = null;
            try (Image image = reader.acquireLatestImage()) {
                postRelease();
                if (image != null) {
                    Image.Plane[] planes = image.getPlanes();
                    ByteBuffer buffer = planes[0].getBuffer();
                    int pixelStride = planes[0].getPixelStride();
                    int rowStride = planes[0].getRowStride();
                    // Rows can be wider than the image, e.g. rowStride 4352, pixelStride 4, width
                    // 1080 gives 4352 - 4320 = 32 padding bytes.
                    int rowPadding = rowStride - (pixelStride * displayWidth);
                    // With the example above the bitmap is 1080 + 32 / 4 = 1088 pixels wide,
                    // matching the buffer's row layout so copyPixelsFromBuffer fills it row for
                    // row.
                    bitmap = Bitmap.createBitmap(displayWidth + rowPadding / pixelStride,
                            displayHeight, Bitmap.Config.ARGB_8888);
                    bitmap.copyPixelsFromBuffer(buffer);
                    captured = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                postRelease();
            } finally {
                // Both branches stop and finish; only a new bitmap replaces screenImage, so a
                // failed grab leaves the previous frame in place.
                if (bitmap != null) {
                    screenImage = bitmap;
                    postRelease();
                    ScreenImageForBlurActivity.this.finish();
                } else {
                    postRelease();
                    ScreenImageForBlurActivity.this.finish();
                }
            }
        }
    }

    // Gives the activity its handler on a thread with a looper of its own.
    private static class CaptureStarter extends Thread {
        private final ScreenImageForBlurActivity activity;

        CaptureStarter(ScreenImageForBlurActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // prepare must come before new Handler() so the handler binds to this thread's looper;
            // loop blocks until quitSafely.
            Looper.prepare();
            activity.mHandler = new Handler();
            Looper.loop();
        }
    }

    private static class StopRunnable implements Runnable {
        private final ScreenImageForBlurActivity activity;

        StopRunnable(ScreenImageForBlurActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            if (projection != null) {
                projection.stop();
            }
        }
    }

    // Once the projection stopped: releases the virtual display, the image reader, the callback and the thread.
    private class StopCallbackRunnable implements Runnable {
        private final ProjectionCallback callback;

        StopCallbackRunnable(ProjectionCallback callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            if (virtualDisplay != null) {
                virtualDisplay.release();
            }
            if (imageReader != null) {
                imageReader.setOnImageAvailableListener(null, null);
                imageReader.close();
            }
            // Not null here, because the callback is only registered once a projection was
            // obtained.
            projection.unregisterCallback(callback);
            // Ends the CaptureStarter thread, whose loop was blocking.
            mHandler.getLooper().quitSafely();
        }
    }
}
