/*
 * Makes a layout whose first child is a clickable header and whose later children appear only
 * while the layout is expanded. Each header click flips expanded and spins the view with id expand
 * by 180°. It also animates the layout's height from its current value toward the header height
 * plus the measured heights of the other children, or toward the header height alone when
 * collapsing. The non-header children fade in or out at the same time. The header stays disabled
 * until the arrow rotation ends, and only collapse animations get a CollapseAnimationListener.
 */
package com.welvelia.shades.widgets;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.MathUtils;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;

import b.e.a.h0.InterpolatorUtils;
import b.e.a.j0.CollapseAnimationListener;

import com.welvelia.pns.R;

public class TileConfigLayout extends LinearLayout {

    /**
     * Header taps toggle this flag, but visibility changes only when updateChildVisibility runs.
     */
    public boolean expanded;

    public TileConfigLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static void refreshChildVisibility(TileConfigLayout tileConfigLayout) {
        tileConfigLayout.updateChildVisibility();
    }

    public final void updateChildVisibility() {
        // Child 0, the header, is never hidden. GONE makes the others take no space.
        int visibility = expanded ? View.VISIBLE : View.GONE;
        for (int i = 1; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(visibility);
        }
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // Needs at least one child, or tileItem is null.
        View tileItem = getChildAt(0);
        tileItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Prevents a second tap from starting an overlapping animation. enableToggle
                // re-enables the header after the 200 ms rotation.
                v.setEnabled(false);
                expanded = !expanded;
                findViewById(R.id.expand).animate()
                        .rotationBy(expanded ? -180f : 180f)
                        .setInterpolator(InterpolatorUtils.SMOOTH_INTERPOLATOR)
                        .setDuration(200)
                        .withEndAction(() -> enableToggle());
                // Read before the visibility change so the animation starts from the height
                // currently on screen.
                final int startHeight = getHeight();
                int finalHeight;
                if (expanded) {
                    // Children become visible before the height grows. On collapse their
                    // visibility is left unchanged here.
                    updateChildVisibility();
                    finalHeight = getChildAt(0).getHeight();
                    // An exact header width with an unspecified height yields each child's full
                    // natural height. For example, a 48 px header and children of 40 and 60 px
                    // give an end height of 148.
                    int specWidth = MeasureSpec.makeMeasureSpec(getChildAt(0).getWidth(),
                            MeasureSpec.EXACTLY);
                    for (int i = 1; i < getChildCount(); i++) {
                        View child = getChildAt(i);
                        child.measure(specWidth,
                                MeasureSpec.UNSPECIFIED);
                        finalHeight += child.getMeasuredHeight();
                    }
                } else {
                    finalHeight = getChildAt(0).getHeight();
                }
                final int endHeight = finalHeight;
                // Pins the height to a pixel value so animateExpansion can overwrite it on each
                // frame.
                getLayoutParams().height = startHeight;
                // A factor of 8 keeps the expanding children nearly transparent until late in the
                // animation.
                Interpolator interpolator = new AccelerateInterpolator(expanded ? 8f : 1f);
                ValueAnimator valueAnimator = ValueAnimator.ofFloat(0f, 1f);
                valueAnimator.addUpdateListener((ValueAnimator animation) ->
                        animateExpansion(interpolator, startHeight, endHeight, animation));
                valueAnimator.setInterpolator(new DecelerateInterpolator());
                valueAnimator.setDuration(250);
                if (!expanded) {
                    valueAnimator.addListener(new CollapseAnimationListener(TileConfigLayout.this));
                }
                valueAnimator.start();
            }
        });
    }

    public void enableToggle() {
        getChildAt(0).setEnabled(true);
    }

    public void animateExpansion(Interpolator interpolator, int startHeight, int endHeight,
                                  ValueAnimator animation) {
        float animationFraction = (float) animation.getAnimatedValue();
        // Children fade in when expanding and fade out when collapsing; the height follows the raw fraction.
        float alphaFraction = expanded ? animationFraction : 1f - animationFraction;
        // Expanding at fraction 0.9 gives 0.9^16 ≈ 0.19 alpha. Collapsing at 0.5 gives (1 − 0.5)²
        // = 0.25.
        float animationProgress = interpolator.getInterpolation(alphaFraction);
        for (int i = 1; i < getChildCount(); i++) {
            getChildAt(i).setAlpha(animationProgress);
        }
        // Going from 48 to 148 at fraction 0.5 gives 98 px. The cast truncates any fractional
        // pixel.
        getLayoutParams().height = (int) MathUtils.lerp(startHeight,
                endHeight, animationFraction);
        // Without a new layout pass, the changed height parameter would not take effect.
        requestLayout();
    }
}
