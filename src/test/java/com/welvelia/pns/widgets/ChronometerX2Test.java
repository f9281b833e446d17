package com.welvelia.pns.widgets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ChronometerX2Test {

    private String shown(long baseOffsetSeconds, boolean countDown) {
        ChronometerX2 chronometer = new ChronometerX2(RuntimeEnvironment.getApplication());
        chronometer.setCountDown(countDown);
        chronometer.setBase(SystemClock.elapsedRealtime() + baseOffsetSeconds * 1000);
        return chronometer.getText().toString();
    }

    @Test
    public void showsTheLargestUnitSinceItsBase() {
        assertEquals("now", shown(-30, false));
        assertEquals("5m", shown(-5 * 60 - 10, false));
        assertEquals("2h", shown(-2 * 3600 - 5 * 60, false));
        assertEquals("1d", shown(-26 * 3600, false));
        assertEquals("5m", shown(5 * 60 + 10, true));
    }

    @Test
    public void ticksWhileShown() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ChronometerX2 chronometer = new ChronometerX2(activity);
        activity.setContentView(chronometer);
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric's windows report GONE: tell it the window is shown, as Android does.
        chronometer.dispatchWindowVisibilityChanged(View.VISIBLE);
        chronometer.setStarted(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("1m", chronometer.getText().toString());
    }
}
