package com.welvelia.pns.notificationpanel;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

// The thin strip at the screen's edge: dragging down on it opens the panel.
public class DragHandleView extends View {
    private static final long TICK_MS = 20;
    private PanelView panel;
    private boolean vibrates;
    private boolean isOreo;
    private float downY;

    public DragHandleView(Context context) {
        super(context);
    }

    public void setup(PanelView panel, int gravity, boolean vibrates, boolean isOreo, int color) {
        this.panel = panel;
        this.vibrates = vibrates;
        this.isOreo = isOreo;
        float radius = getResources().getDisplayMetrics().density * 7;
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        // Rounded on the side that faces the screen.
        boolean atEnd = (gravity & Gravity.END) == Gravity.END;
        shape.setCornerRadii(atEnd ? new float[]{radius, radius, 0, 0, 0, 0, radius, radius}
                : new float[]{0, 0, radius, radius, radius, radius, 0, 0});
        setBackground(shape);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getRawY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!panel.isExpanded() && event.getRawY() - downY > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    tick();
                    panel.startExpanding();
                }
                return true;
            default:
                return true;
        }
    }

    private void tick() {
        if (!vibrates) {
            return;
        }
        Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        if (isOreo) {
            vibrator.vibrate(VibrationEffect.createOneShot(TICK_MS, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(TICK_MS);
        }
    }
}
