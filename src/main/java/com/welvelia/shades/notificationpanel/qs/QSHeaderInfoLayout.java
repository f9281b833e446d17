/*
 * Lays out an alarm view, a separator and a ringer view in one row, sharing the width between the
 * two containers when the separator is visible. Measuring caps the width at the parent's size,
 * then remeasures whichever container must shrink so all three fit. Layout then places them edge
 * to edge from the start side, mirrored for right-to-left. When the separator is gone, layout
 * falls back to FrameLayout stacking. The three views are looked up after inflation, which measure
 * and layout rely on.
 */
package com.welvelia.shades.notificationpanel.qs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.welvelia.pns.R;

public class QSHeaderInfoLayout extends FrameLayout {

    /**
     * Scratch bounds, rewritten for each child in layoutChild so layout allocates nothing.
     */
    private Bounds layoutBounds = new Bounds(0, 0);
    private View alarmContainer;
    private View ringerContainer;
    private View statusSeparator;

    public QSHeaderInfoLayout(Context context) {
        super(context);
    }

    public QSHeaderInfoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QSHeaderInfoLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Places the child at offset from the start edge over the full height and returns its measured
     * width so the caller can advance the offset. Example: width 300, right-to-left, offset 100
     * and child width 50 give left 150 and right 200.
     */
    private int layoutChild(View child, int containerWidth, int containerHeight,
                          int offset, boolean layoutRtl) {
        layoutBounds.update(containerWidth, offset, child.getMeasuredWidth(), layoutRtl);
        child.layout(layoutBounds.left, 0, layoutBounds.right, containerHeight);
        return child.getMeasuredWidth();
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        alarmContainer = findViewById(R.id.alarm_container);
        ringerContainer = findViewById(R.id.ringer_container);
        statusSeparator = findViewById(R.id.status_separator);

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (statusSeparator.getVisibility() == GONE) {
            super.onLayout(changed, left, top, right, bottom);
        } else {
            boolean layoutRtl = isLayoutRtl();
            int width = right - left;
            int height = bottom - top;
            int offset = 0;
            offset += layoutChild(alarmContainer, width, height, offset, layoutRtl);
            offset += layoutChild(statusSeparator, width, height, offset, layoutRtl);
            layoutChild(ringerContainer, width, height, offset, layoutRtl);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Forcing AT_MOST keeps FrameLayout's child measurement within the parent's width even
        // under an EXACTLY spec.
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (statusSeparator.getVisibility() != GONE) {
            int alarmContainerWidth = alarmContainer.getMeasuredWidth();
            int statusSeparatorWidth = statusSeparator.getMeasuredWidth();
            int ringerContainerWidth = ringerContainer.getMeasuredWidth();
            int availableWidth = MeasureSpec.getSize(width) - statusSeparatorWidth ;
            // Example: width 200 and separator 10 give availableWidth 190 and mid 95; an alarm of
            // 60 then caps the ringer at 130, or its own width if smaller.
            int mid = availableWidth / 2;
            if (alarmContainerWidth < mid) {
                measureChild(ringerContainer, MeasureSpec.makeMeasureSpec(Math.min(ringerContainerWidth, availableWidth - alarmContainerWidth), MeasureSpec.AT_MOST), heightMeasureSpec);
            } else if (ringerContainerWidth < mid) {
                measureChild(alarmContainer, MeasureSpec.makeMeasureSpec(Math.min(alarmContainerWidth, availableWidth - ringerContainerWidth), MeasureSpec.AT_MOST), heightMeasureSpec);
            } else {
                // Both containers exceed half, so each is held to half.
                measureChild(alarmContainer, MeasureSpec.makeMeasureSpec(mid, MeasureSpec.AT_MOST), heightMeasureSpec);
                measureChild(ringerContainer, MeasureSpec.makeMeasureSpec(mid , MeasureSpec.AT_MOST), heightMeasureSpec);
            }
        }
        // Width is the full spec size rather than the children's total, so the row spans the
        // parent's width.
        setMeasuredDimension(width, getMeasuredHeight());
    }

    private class Bounds {
        private int left;
        private int right;

        Bounds(int left, int right) {
            this.left = left;
            this.right = right;
        }

        /**
         * In right-to-left layout the offset counts back from the right edge.
         */
        void update(int containerWidth, int offset, int width, boolean layoutRtl) {
            if (layoutRtl) {
                this.right = containerWidth - offset;
                this.left = this.right - width;
            } else {
                this.left = offset;
                this.right = left + width;
            }
        }
    }
}
