/*
 * Builds the footer row of the quick settings panel: a drag handle, settings, edit, power and
 * user-avatar buttons. Clicks are routed to the QSPanel given through setQSPanel and to its host.
 * The host calls setExpansion and setExpanded as the panel opens. A TouchAnimator fades the handle
 * out and the buttons in as expansion rises. setExpanded enables or disables the buttons according
 * to LayoutFlags.showFooterCollapsed. The avatar image and the power button's visibility come from
 * SettingsPrefs at inflation, and setProfilePic and setPowerButtonVisible can change them later.
 */
package com.welvelia.shades.notificationpanel.qs;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.welvelia.pns.R;
import com.welvelia.shades.activities.MainActivity;
import com.welvelia.shades.common.FeatureFlags;
import com.welvelia.shades.common.LayoutFlags;
import com.welvelia.shades.notificationpanel.SettingsButton;
import com.welvelia.shades.util.BitmapUtils;
import com.welvelia.shades.util.CircleBitmapDrawable;
import com.welvelia.shades.util.ViewUtils;
import com.welvelia.shades.util.prefs.SettingsPrefs;
import com.welvelia.shades.util.toast.SafeToast;

public class QSFooter extends FrameLayout implements View.OnClickListener {
    private View handle;
    private boolean expanded;
    private QSPanel qsPanel;
    private SettingsButton settingsButton;
    protected View powerButton;
    protected View editPencil;
    protected ImageView userAvatar;
    /**
     * Last expansion passed to setExpansion, kept so a rebuilt animator can be moved back to the
     * current position.
     */
    private float expansion;
    private TouchAnimator expansionAnimator;

    public QSFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * In collapsed-footer mode the settings button's parent is left out of the fade, so it stays
     * at its inflated alpha; otherwise it fades in from 0 to 1 with the edit pencil.
     */
    private void buildAnimators() {
        if (LayoutFlags.showFooterCollapsed) {
            TouchAnimator.Builder builder = new TouchAnimator.Builder();
            builder.setStartDelay(0.3f);
            builder.addFloat(handle, "alpha", 1, 0);
            builder.addFloat(editPencil, "alpha", 0, 1);
            expansionAnimator = builder.build();
        } else {
            TouchAnimator.Builder builder = new TouchAnimator.Builder();
            builder.setStartDelay(0.3f);
            builder.addFloat(handle, "alpha", 1, 0);
            builder.addFloat(editPencil , "alpha", 0, 1);
            builder.addFloat((View) settingsButton.getParent(), "alpha", 0, 1);
            expansionAnimator = builder.build();
        }

        // Re-applies the stored position so views match the current expansion right after a
        // rebuild, not the animator's start values.
        setExpansion(expansion);
    }

    private void rebuildAnimators() {
        buildAnimators();
    }

    @Override
    public void onClick(View view) {
        if (view == settingsButton) {
            // A long press on the settings button opens this app's MainActivity, and a normal
            // click opens the system Settings screen.
            if (settingsButton.isLongPressed()) {
                qsPanel.getHost().startActivity(new Intent(mContext, MainActivity.class));
            } else {
                qsPanel.getHost().startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
            }
        } else if (view == editPencil) {
            qsPanel.showEdit(view);
        } else if (view == userAvatar) {
            qsPanel.getHost().startActivity(new Intent("android.settings.USER_SETTINGS"));
        } else if (view == powerButton) {
            // The panel is collapsed before the power dialog is requested; the cast needs the
            // footer's context to be an AccessibilityService, or it throws ClassCastException.
            qsPanel.getHost().collapsePanel();
            ((AccessibilityService) mContext).performGlobalAction(AccessibilityService.GLOBAL_ACTION_POWER_DIALOG);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        handle = findViewById(R.id.qs_footer_handle);
        postDelayed(new Runnable() {
            @Override
            public void run() {
                int color = QSHost.getForegroundColor(false);
                // The foreground color is kept only when it equals -1; any other value makes the
                // handle use the accent color instead.
                if (color == -1) color = QSHost.getForegroundColor(false);
                else color = QSHost.getAccentColor();
                handle.setBackgroundTintList(ColorStateList.valueOf(color));
            }
        }, 490);
        editPencil = findViewById(R.id.edit_pencil2);
        editPencil.setOnClickListener(this);
        powerButton = findViewById(R.id.qs_power_button);
        powerButton.setOnClickListener(this);
        settingsButton = findViewById(R.id.settings_button);
        settingsButton.setOnClickListener(this);
        userAvatar = findViewById(R.id.multi_user_avatar);
        if (!FeatureFlags.disableAvatarClick)
            userAvatar.setOnClickListener(this);
        // Any failure here, such as a background that is not a RippleDrawable, is swallowed so
        // inflation goes on.
        if (Build.VERSION.SDK_INT >= 24) {
            try {
                ((RippleDrawable) settingsButton.getBackground()).setForceSoftware(true);
                ((RippleDrawable) editPencil.getBackground()).setForceSoftware(true);
                ((RippleDrawable) powerButton.getBackground()).setForceSoftware(true);
                ((RippleDrawable) userAvatar.getBackground()).setForceSoftware(true);
            } catch (Exception ignored) {

            }
        }
        rebuildAnimators();
        // Initial enabled state: with the footer hidden while collapsed, all four buttons start
        // disabled until setExpanded(true). In collapsed mode settings and avatar are usable at
        // once, the pencil waits for expansion, and the power button keeps its inflated state.
        if (!LayoutFlags.showFooterCollapsed) {
            settingsButton.setEnabled(false);
            userAvatar.setEnabled(false);
            editPencil.setEnabled(false);
            powerButton.setEnabled(false);
        } else {
            settingsButton.setEnabled(true);
            userAvatar.setEnabled(true);
            editPencil.setEnabled(false);
        }
        SharedPreferences prefs = SettingsPrefs.getPreferences(mContext);
        // The missing-key defaults give the built-in avatar icon and a hidden power button.
        setProfilePic(prefs.getString("profile_pic_url", "default"));
        setPowerButtonVisible(prefs.getBoolean("show_power_button", false));
    }

    @Override
    public void onRtlPropertiesChanged(int layoutDirection) {
        super.onRtlPropertiesChanged(layoutDirection);
        rebuildAnimators();
    }

    public void setExpanded(boolean expanded) {
        // Since expanded starts false, a first call with false returns here and leaves the states
        // set in onFinishInflate.
        if (this.expanded == expanded) return;
        this.expanded = expanded;
        if (!LayoutFlags.showFooterCollapsed) {
            settingsButton.setEnabled(expanded);
            userAvatar.setEnabled(expanded);
            editPencil.setEnabled(expanded);
            powerButton.setEnabled(expanded);
        } else {
            // In collapsed-footer mode only the edit pencil follows the expanded state.
            settingsButton.setEnabled(true);
            userAvatar.setEnabled(true);
            powerButton.setEnabled(true);
            editPencil.setEnabled(expanded);

        }
    }

    public void setExpansion(float expansion) {
        this.expansion = expansion;
        if (expansionAnimator != null) {
            expansionAnimator.setPosition(expansion);
        }
    }

    public void setPowerButtonVisible(boolean visible) {
        powerButton.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * The path must be non-null. An empty string hides the avatar, "default" shows the tinted
     * built-in icon, and any other value is loaded as an image file.
     */
    public void setProfilePic(String path) {
        Drawable drawable = userAvatar.getDrawable();
        // The bitmap behind the current image is recycled before the new image is set.
        if (drawable instanceof CircleBitmapDrawable) {
            ((CircleBitmapDrawable) drawable).recycle();
        } else if (drawable instanceof BitmapDrawable){
            ((BitmapDrawable) drawable).getBitmap().recycle();
        }
        if (path.isEmpty()) {
            userAvatar.setImageResource(0);
            userAvatar.setVisibility(GONE);
        } else if (path.equals("default")) {
            userAvatar.setImageResource(R.drawable.ic_panel_profile);
            userAvatar.setColorFilter(QSHost.getIconTint(), PorterDuff.Mode.SRC_IN);
            userAvatar.setVisibility(VISIBLE);
        } else {
            // Target size is 26dp in pixels for both width and height, e.g. 78px at a density of
            // 3.
            int size = ViewUtils.dpToPx(mContext, 26);
            Bitmap bitmap = BitmapUtils.loadScaledBitmap(path, size, size);
            if (bitmap == null) {
                SafeToast.makeText(mContext, "Something went wrong loading Profile Picture", Toast.LENGTH_LONG).show();
                userAvatar.setImageResource(0);
            } else {
                userAvatar.setVisibility(VISIBLE);
                userAvatar.setColorFilter(null);
                // cos(50°) ≈ 0.643, so the threshold is about 0.778 × size; at size 78 it is ≈
                // 60.7. A loaded bitmap at least that wide is drawn as a circle, and a narrower
                // one is shown as is.
                double circleDiameter = size / (2 * Math.cos(Math.toRadians(50)));
                if (bitmap.getWidth() >= circleDiameter) {
                    CircleBitmapDrawable circleDrawable = new CircleBitmapDrawable(bitmap);
                    userAvatar.setImageDrawable(circleDrawable);
                    userAvatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
                } else {
                    userAvatar.setImageBitmap(bitmap);
                }
            }
        }
    }

    /**
     * Must be called before any button click, since onClick dereferences qsPanel with no null
     * check.
     */
    public void setQSPanel(final QSPanel qsPanel) {
        this.qsPanel = qsPanel;
    }
}
