package com.welvelia.pns.notificationpanel;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

import com.welvelia.pns.stack.ScrimView;

// A panel that slides down from the top of its window and back up.
public class PanelView extends LinearLayout {
    private static final long ANIMATION_DURATION = 300;
    private PanelStateListener listener;
    private DragHandleView dragHandle;
    ScrimView scrim;
    private ValueAnimator animator;
    private boolean expanded;
    private float expansion;

    public PanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnCollapsedListener(PanelStateListener listener) {
        this.listener = listener;
    }

    public void setDragHandle(DragHandleView dragHandle) {
        this.dragHandle = dragHandle;
    }

    public boolean isExpanded() {
        return expanded;
    }

    // The user starts to open the panel: its host grows the window, then it opens.
    public void startExpanding() {
        if (expanded) {
            return;
        }
        if (listener != null) {
            listener.onExpanding();
        }
        expand(true);
    }

    public void expand(boolean animate) {
        expanded = true;
        if (dragHandle != null) {
            dragHandle.setVisibility(View.INVISIBLE);
        }
        animateTo(1f, animate ? ANIMATION_DURATION : 0, 0, null);
    }

    // Slides the panel shut, then tells the listener it collapsed.
    public void collapse(boolean delayed, float speedUpFactor) {
        animateTo(0f, (long) (ANIMATION_DURATION / speedUpFactor), delayed ? 120 : 0, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                expanded = false;
                if (dragHandle != null) {
                    dragHandle.setVisibility(View.VISIBLE);
                }
                if (listener != null) {
                    listener.onCollapsed();
                }
            }
        });
    }

    private void animateTo(float target, long duration, long delay, Animator.AnimatorListener endListener) {
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(expansion, target);
        animator.setDuration(duration);
        animator.setStartDelay(delay);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(animation -> setExpansion((float) animation.getAnimatedValue()));
        if (endListener != null) {
            animator.addListener(endListener);
        }
        animator.start();
    }

    // 0 is shut above the window's top, 1 fully open; the navigation bar's scrim follows.
    void setExpansion(float expansion) {
        this.expansion = expansion;
        setTranslationY((expansion - 1f) * getHeight());
        if (scrim != null) {
            scrim.setAlpha(expansion);
        }
    }

    public interface PanelStateListener {
        void onCollapsed();

        void onExpanding();
    }
}
