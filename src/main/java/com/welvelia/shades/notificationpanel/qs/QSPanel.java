/*
 * Extends TileHolder into the full quick settings panel and adds an optional brightness slider
 * row. The constructor inflates the row and a BrightnessController only for a plain QSPanel when
 * brightness is not shown in the quick panel. With that flag on, only a QuickQSPanel gets a
 * controller, and no slider view is inflated here. applyBrightnessTint later links the slider to
 * its mirror and colors both. setListening forwards to the controller only while the slider is
 * visible.
 */
package com.welvelia.shades.notificationpanel.qs;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.VectorDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;

import com.welvelia.pns.R;
import com.welvelia.shades.common.ColorHelper;
import com.welvelia.shades.common.FeatureFlags;
import com.welvelia.shades.common.LayoutFlags;
import com.welvelia.shades.notificationpanel.BrightnessMirrorController;
import com.welvelia.shades.notificationpanel.ToggleSlider;
import com.welvelia.shades.notificationpanel.qs.customize.QSCustomizer;
import com.welvelia.shades.util.BrightnessController;

import java.lang.reflect.Method;

public class QSPanel extends TileHolder {

    public QSPanel(Context context) {
        this(context, null);
    }

    public QSPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!FeatureFlags.brightnessInQuickPanel) {
            if (!(this instanceof QuickQSPanel)) {
                brightnessView = LayoutInflater.from(context).inflate(R.layout.quick_settings_brightness_dialog,
                        this, false);
                // The brightness row goes last when brightnessAtBottom is set, otherwise it is
                // inserted as the first child.
                if (LayoutFlags.brightnessAtBottom)
                    addView(brightnessView);
                else
                    addView(brightnessView , 0);
                brightnessController = new BrightnessController(getContext());
                brightnessController.setSlider((ToggleSlider) brightnessView);
            }
        } else {
            if (this instanceof QuickQSPanel) {
                brightnessController = new BrightnessController(getContext());
            }
        }
    }

    /**
     * A custom thumb drawable has its tint cleared so its own fill colors show; with no drawable
     * the default thumb is tinted with color. The progress background uses the
     * ColorHelper.fadeColor result of color with factor 2.
     */
    private void styleBrightnessSlider(VectorDrawable drawable, SeekBar slider , int color) {
        if (drawable != null) {
            slider.setThumbTintList(null);
            slider.setThumb(drawable);
        } else {
            slider.setThumbTintList(ColorStateList.valueOf(color));
        }
        if (Build.VERSION.SDK_INT >= 24) {
            slider.setProgressDrawable(getResources().getDrawable(R.drawable.brightness_progress_drawable));
        }
        slider.setProgressBackgroundTintList(ColorStateList.valueOf(ColorHelper.fadeColor(color, 2)));
        slider.setProgressTintList(ColorStateList.valueOf(color));
    }

    public void applyBrightnessTint(BrightnessMirrorController mirrorController, int thumbColor, int brightnessTintColor) {
        ToggleSlider brightnessToggle = (ToggleSlider) brightnessView;
        ToggleSlider brightnessMirror = (ToggleSlider) mirrorController.getMirror();

        brightnessToggle.setMirror(brightnessMirror);
        brightnessToggle.setMirrorController(mirrorController);
        // A thumbColor of 0 links the mirror but skips all tinting.
        if (thumbColor == 0) return;
        VectorDrawable thumbDrawable = null;
        if (!LayoutFlags.defaultBrightnessThumb) {
            // Recolors the thumb vector by calling getTargetByName and setFillColor through
            // reflection. Its "empty" target gets thumbColor and its "path" target gets
            // brightnessTintColor. If reflection fails, the drawable is still used with its
            // original colors.
            thumbDrawable = (VectorDrawable) mContext.getDrawable(R.drawable.ic_brightness_thumb_3);
            try {
                Method getTargetByName = thumbDrawable.getClass().getDeclaredMethod("getTargetByName", new Class[] {
                        String.class });
                getTargetByName.setAccessible(true);
                Object emptyVector = getTargetByName.invoke(thumbDrawable, "empty");
                Object pathVector = getTargetByName.invoke(thumbDrawable, "path");
                Method setFillColor = emptyVector.getClass().getDeclaredMethod("setFillColor", new Class[]{int.class});
                setFillColor.setAccessible(true);
                setFillColor.invoke(emptyVector, thumbColor);
                setFillColor.invoke(pathVector, brightnessTintColor);
            } catch (Exception e) { }
        }
        styleBrightnessSlider(thumbDrawable, brightnessToggle.getSlider(), brightnessTintColor);
        brightnessToggle.setToggleTint(brightnessTintColor);
        if (brightnessMirror != null) {
            // With the default thumb, the mirror takes the main slider's thumb so both look the
            // same before tinting.
            if (thumbDrawable == null) brightnessMirror.getSlider().setThumb(brightnessToggle.getSlider().getThumb());
            styleBrightnessSlider(thumbDrawable, brightnessMirror.getSlider(), brightnessTintColor);
            brightnessMirror.setToggleTint(brightnessTintColor);
        }
    }

    @Override
    public void initCustomizer(QSHost qsHost, QSCustomizer qsCustomizer) {
        super.initCustomizer(qsHost, qsCustomizer);
        // The controller gets the host's handler only after the base customizer setup, and only
        // when one was created.
        if (brightnessController != null) brightnessController.setHandler(qsHost.getHandler());
    }

    @Override
    protected QSTileView createAdapter(QSTile tile) {
        // Each tile view is built with the non-accent foreground color from QSHost.
        return new QSTileViewImpl(mContext, tile.createIconView(mContext), QSHost.getForegroundColor(false));
    }

    public View getBrightnessView() {
        return brightnessView;
    }

    @Override
    public void setListening(boolean listening) {
        super.setListening(listening);
        // The controller listens only while the slider row is visible, so a hidden row does not
        // track brightness.
        if (brightnessView != null && brightnessController != null
                && brightnessView.getVisibility() == VISIBLE) brightnessController.setListening(listening);
    }

    @Override
    public void setPageIndicator(View layout) {
        // The layout given must be a PageIndicator, or the cast throws ClassCastException.
        super.setPageIndicator(layout);
        ((PageIndicator) pageIndicator).setTintColor(QSHost.getIconTint());
    }
}
