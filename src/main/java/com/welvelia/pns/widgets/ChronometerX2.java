/*
 * A TextView that labels the time since a base instant on the elapsedRealtime clock, or the time
 * until it when counting down, as the largest whole unit: days, hours, minutes or "now". A
 * self-reposting ticker refreshes the label each second only while setStarted(true) holds and the
 * window is visible. updateTicking reconciles those two flags with the ticking flag, posting or
 * removing the ticker only when the combined state changes.
 */
package com.welvelia.pns.widgets;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.TextView;

public class ChronometerX2 extends TextView {

    /**
     * Holds this view and re-posts itself every 1000 ms for as long as ticking stays true.
     */
    final Runnable ticker = new TickRunnable(this);
    boolean ticking;
    private long baseTime;
    private String format;
    private StringBuilder formatBuilder;
    private boolean started;
    private boolean running;
    private boolean countDown;

    public ChronometerX2(Context context) {
        this(context, null, 0);
    }

    public ChronometerX2(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChronometerX2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Sets the base to the current clock, so a new view first shows "now".
        resetBase();
    }

    /**
     * Keeps only the largest nonzero unit, truncated, and drops the sign; for example 90061 s
     * gives "1d", 3599 s gives "59m" and anything under 60 s gives "now".
     */
    private static String formatElapsed(int seconds) {
        if (seconds < 0)seconds = -seconds;
        int m = 0;
        int h = 0;
        int d = 0;

        if (seconds >= 86400) {
            d = seconds/86400;
            seconds = seconds - d*86400;
        }
        if (seconds >= 3600) {
            h = seconds/3600;
            seconds = seconds - h*3600;
        }

        if (seconds >= 60) {
            m = seconds/60;
        }

        return d > 0 ? d + "d" : h > 0 ? h + "h" : m > 0 ? m + "m" : "now";
    }

    private void resetBase() {
        baseTime = SystemClock.elapsedRealtime();
        updateText(baseTime);
    }

    private void updateText(long now) {
        synchronized (this) {
            long seconds = now - baseTime;
            // Negating before dividing turns a base 5 minutes in the future, -300000 ms, into 300
            // s, which shows as "5m".
            if (countDown)seconds *= -1;
            seconds /= 1000;

            String text = formatElapsed((int) seconds);

            setText(text);
        }
    }

    private void updateTicking() {
        boolean shouldTick = running && started;
        // Acting only on a change keeps the ticker from being posted twice into the queue.
        if (shouldTick != ticking) {
            if (shouldTick) {
                post(ticker);
            } else {
                removeCallbacks(ticker);
            }
            ticking = shouldTick;
        }
    }

    public long getBase() {
        return baseTime;
    }

    public void setBase(long base) {
        baseTime = base;
        updateText(SystemClock.elapsedRealtime());
    }

    public String getFormat() {
        return format;
    }

    public void setCountDown(boolean downward) {
        countDown = downward;
        updateText(SystemClock.elapsedRealtime());
    }

    public void setFormat(String format) {
        this.format = format;
        if (format != null && formatBuilder == null) {
            formatBuilder = new StringBuilder(format.length() * 2);
        }
    }

    public void setStarted(boolean started) {
        this.started = started;
        updateTicking();
    }

    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        running = false;
        updateTicking();
    }

    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        running = visibility == VISIBLE;
        updateTicking();
    }

    // Refreshes the text every second while the chronometer ticks.
    static class TickRunnable implements Runnable {
        private final ChronometerX2 chronometer;

        TickRunnable(ChronometerX2 chronometer) {
            this.chronometer = chronometer;
        }

        @Override
        public void run() {
            if (chronometer.ticking) {
                // Passing the unchanged base just redraws the label against the current clock.
                chronometer.setBase(chronometer.getBase());
                chronometer.postDelayed(this, 1000);
            }
        }
    }
}
