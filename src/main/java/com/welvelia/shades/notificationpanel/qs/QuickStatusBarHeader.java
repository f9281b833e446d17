/*
 * Builds the header above quick settings: a row of quick tiles, carrier text, next-alarm and
 * ringer-mode status, a battery meter and optional status icons. onFinishInflate shapes the layout
 * once from PanelPrefs and HeaderStyle flags, removing children by position, computing a fixed
 * height and tinting views. setFooter must come before setQSPanel, setExpanded and setExpansion,
 * because all three use footer. While listening, ringer-mode broadcasts update ringerMode and
 * trigger updateSeparator. The expansion position drives headerAnimator and, when it exists,
 * footerAnimator.
 */
package com.welvelia.shades.notificationpanel.qs;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Build;
import android.provider.AlarmClock;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvelia.pns.R;
import com.welvelia.shades.config.ColorUtil;
import com.welvelia.shades.config.HeaderStyle;
import com.welvelia.shades.config.PanelPrefs;
import com.welvelia.shades.notificationpanel.BaseStatusBarHeader;
import com.welvelia.shades.notificationpanel.BatteryMeterView;
import com.welvelia.shades.notificationpanel.BatteryControllerImpl;
import com.welvelia.shades.notificationpanel.ListeningComponent;
import com.welvelia.shades.notificationpanel.qs.signal.SignalDispatcher;
import com.welvelia.shades.util.DisplayUtil;
import com.welvelia.shades.util.StatusBarHost;

import java.util.Locale;
import java.util.Objects;

public class QuickStatusBarHeader extends BaseStatusBarHeader implements View.OnClickListener {
    private boolean expanded;
    private boolean listening;
    private AlarmManager alarmManager;
    private View headerTextContainer;
    private TextView carrierText;
    private QuickQSPanel quickHeader;
    private QSHost host;
    private TouchAnimator headerAnimator;
    private QSFooter footer;
    private ListeningComponent batteryController;
    private TouchAnimator footerAnimator;
    private QSStatusIconsHolder iconsHolder;
    private BatteryMeterView battery;
    private ImageView nextAlarmIcon;
    private TextView nextAlarmText;
    private View alarmContainer;
    private View statusSeparator;
    private ImageView ringerIcon;
    private TextView ringerText;
    private View ringerContainer;
    /**
     * Starts as the normal ringer mode, so no ringer status shows until the first broadcast
     * arrives.
     */
    private int ringerMode = AudioManager.RINGER_MODE_NORMAL;


    public QuickStatusBarHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Picks a 24-hour or 12-hour skeleton from the user setting and lets DateFormat turn it into a
     * locale pattern. A null alarm yields an empty string.
     */
    private String formatAlarmTime(AlarmManager.AlarmClockInfo alarmClockInfo) {
        if (alarmClockInfo == null) {
            return "";
        }
        String skeleton = DateFormat.is24HourFormat(mContext) ? "EHm" : "Ehma";
        String pattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), skeleton);
        return DateFormat.format(pattern, alarmClockInfo.getTriggerTime()).toString();
    }

    /**
     * Walks the tree recursively. Text views get a text color and image views a color filter,
     * except the multi-user avatar, and other views are left alone. A null root matches no
     * instanceof test, so nothing happens.
     */
    private static void tintViews(View root, int color) {
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                tintViews(group.getChildAt(i), color);
            }
        } else if (root instanceof TextView) {
            ((TextView) root).setTextColor(color);
        } else if (root instanceof ImageView) {
            if (root.getId() != R.id.multi_user_avatar) {
                ((ImageView) root).setColorFilter(color);
            }
        }
    }

    /**
     * Returns whether visibility or text changed, so updateSeparator can skip work. It returns
     * false when the alarm section was removed in onFinishInflate. alarmContainer is non-null only
     * in the branch that keeps nextAlarmText and nextAlarmIcon, so both are non-null below. With
     * no alarm, the old text stays but is hidden.
     */
    private boolean updateNextAlarm() {
        if (alarmContainer == null) return false;
        boolean vis = false;
        boolean setAny = false;
        boolean wasVisible = nextAlarmText.getVisibility() == View.VISIBLE;
        CharSequence previousText = nextAlarmText.getText();
        AlarmManager.AlarmClockInfo nextAlarmClock = alarmManager.getNextAlarmClock();
        if (nextAlarmClock != null) {
            vis = true;
            nextAlarmText.setText(formatAlarmTime(nextAlarmClock));
            setAny = true;
        }
        // The status icons, if present, mirror whether an alarm is shown.
        if (iconsHolder != null) {
            iconsHolder.setAlarmVisible(setAny);
        }
        nextAlarmIcon.setVisibility(vis ? View.VISIBLE : View.GONE);
        nextAlarmText.setVisibility(vis ? View.VISIBLE : View.GONE);
        alarmContainer.setVisibility(vis ? View.VISIBLE : View.GONE);
        return wasVisible != vis || !Objects.equals(previousText, nextAlarmText.getText());
    }

    private void updateCarrierText() {
        if (carrierText.getText() == null || carrierText.getText().equals("")) {
            carrierText.setText(QSStatusIconsHolder.getCarrierText(mContext));
        }
    }

    private void createHeaderAnimator() {
        TouchAnimator.Builder builder = new TouchAnimator.Builder();
        builder.addFloat(headerTextContainer, "alpha", 0f, 1f);
        builder.setStartDelay(0.5f);
        headerAnimator = builder.build();
    }

    /**
     * Returns whether visibility or text changed. Normal mode, and any other value such as -1 from
     * a missing extra, leaves everything hidden and iconId at 0, which is still passed to the icon
     * view and the status icons.
     */
    private boolean updateRingerStatus() {
        boolean visibility = false;
        boolean wasVisible = ringerText.getVisibility() == View.VISIBLE;
        CharSequence previousText = ringerText.getText();
        int iconId = 0;
        switch (ringerMode) {
            case AudioManager.RINGER_MODE_VIBRATE:
                visibility = true;
                iconId = R.drawable.ic_volume_ringer_vibrate;
                ringerText.setText("Phone on vibrate");
                break;
            case AudioManager.RINGER_MODE_SILENT:
                visibility = true;
                iconId = R.drawable.ic_volume_ringer_mute;
                ringerText.setText("Phone muted");
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                visibility = false;
                break;
        }
        ringerIcon.setImageResource(iconId);
        if (iconsHolder != null) {
            iconsHolder.setSignalIcon(iconId);
        }

        ringerIcon.setVisibility(visibility ? View.VISIBLE : View.GONE);
        ringerText.setVisibility(visibility ? View.VISIBLE : View.GONE);
        ringerContainer.setVisibility(visibility ? View.VISIBLE : View.GONE);
        return wasVisible != visibility || !Objects.equals(previousText, ringerText.getText());
    }

    private void updateSeparator() {
        // The compound assignment always evaluates updateNextAlarm, so both sections refresh even
        // when the ringer already changed.
        boolean changed = updateRingerStatus();
        changed |= updateNextAlarm();
        if (changed) {
            // nextAlarmText is null when the alarm section was removed.
            boolean nextAlarm = nextAlarmText != null && nextAlarmText.getVisibility() == View.VISIBLE;
            boolean ringer = ringerText.getVisibility() == View.VISIBLE;
            // The separator is only needed between a visible alarm and a visible ringer status
            statusSeparator.setVisibility(nextAlarm && ringer ? View.VISIBLE : View.GONE);
        }
    }


    public CharSequence getCarrierText() {
        return carrierText.getText();
    }

    public QSHost getHost() {
        return host;
    }

    public QSStatusIconsHolder getIconsHolder() {
        return iconsHolder;
    }

    @Override
    public QuickQSPanel getQuickHeader() {
        return quickHeader;
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        // Display cutouts exist only from API 28, so older devices skip the adjustment.
        if (Build.VERSION.SDK_INT < 28) return super.onApplyWindowInsets(insets);
        final DisplayCutout cutout = insets.getDisplayCutout();
        if (cutout != null) {
            final Display d = getDisplay();
            // Corner margins are computed only in natural rotation; in other rotations the else
            // branch resets the margins to zero.
            Pair<Integer, Integer> cornerCutoutMargins =
                    d.getRotation() == Surface.ROTATION_0
                            ? DisplayUtil.getCornerCutoutMargins(cutout, d)
                            : null;
            if (cornerCutoutMargins != null) {
                View systemStatusIcons = findViewById(R.id.quick_status_bar_system_icons);
                if (systemStatusIcons == null) {
                    return super.onApplyWindowInsets(insets);
                }
                int dualToneLeftMargin = getResources().getDimensionPixelOffset(
                        R.dimen.qs_dual_tile_padding_horizontal);
                // A zero first value puts the cutout margin on the right side, otherwise on the
                // left. Either way the horizontal tile padding is subtracted.
                if (cornerCutoutMargins.first == 0) {
                    ((LinearLayout.LayoutParams) systemStatusIcons.getLayoutParams()).rightMargin =
                            cornerCutoutMargins.second - dualToneLeftMargin;
                } else {
                    ((LinearLayout.LayoutParams) systemStatusIcons.getLayoutParams()).leftMargin =
                            cornerCutoutMargins.first - dualToneLeftMargin;
                }
                // On one device brand, the icons are also pushed down by the same padding.
                if (Build.BRAND.equals("samsung")) {
                    ((MarginLayoutParams) systemStatusIcons.getLayoutParams()).topMargin = dualToneLeftMargin;
                }
            } else {
                View systemStatusIcons = findViewById(R.id.quick_status_bar_system_icons);
                if (systemStatusIcons == null) {
                    return super.onApplyWindowInsets(insets);
                }
                ((LinearLayout.LayoutParams) systemStatusIcons.getLayoutParams()).leftMargin = 0;
                ((LinearLayout.LayoutParams) systemStatusIcons.getLayoutParams()).rightMargin = 0;
            }
        }
        // When there is no cutout, the margins are left as they were.
        return super.onApplyWindowInsets(insets);
    }

    @Override
    public void onAttachedToWindow() {
        if (batteryController != null) {
            batteryController.setListening(true);
        }
        // Asks for an insets pass now that the view is attached, so onApplyWindowInsets can place
        // the system icons.
        requestApplyInsets();
        super.onAttachedToWindow();
    }

    @Override
    public void onClick(View v) {
        // The alarm and ringer containers react only while visible to the user. Every branch needs
        // host to be set.
        if (v == alarmContainer && alarmContainer.isVisibleToUser()) {
            host.startActivity(new Intent(AlarmClock.ACTION_SHOW_ALARMS));
        } else if (v == ringerContainer && ringerContainer.isVisibleToUser()) {
            host.startActivity(new Intent(Settings.ACTION_SOUND_SETTINGS));
        } else if (v == battery) {
            host.startActivity(new Intent(Intent.ACTION_POWER_USAGE_SUMMARY));
        } else if (v == carrierText) {
            host.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // setListening(false) unregisters the ringer receiver only if it was listening, because of
        // its guard.
        setListening(false);
        if (batteryController != null) {
            batteryController.setListening(false);
        }
        SignalDispatcher.getInstance().clear();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Every lookup below assumes these ids exist in the inflated layout. carrierText is the
        // carrier_group view.
        quickHeader = findViewById(R.id.quick_qs_panel);
        headerTextContainer = findViewById(R.id.header_text_container);
        statusSeparator = headerTextContainer.findViewById(R.id.status_separator);
        nextAlarmIcon = headerTextContainer.findViewById(R.id.next_alarm_icon);
        nextAlarmText = headerTextContainer.findViewById(R.id.next_alarm_text);
        ringerIcon = headerTextContainer.findViewById(R.id.ringer_mode_icon);
        ringerText = headerTextContainer.findViewById(R.id.ringer_mode_text);
        ringerContainer = headerTextContainer.findViewById(R.id.ringer_container);
        ringerContainer.setOnClickListener(this);
        carrierText = headerTextContainer.findViewById(R.id.carrier_group);

        // When the alarm is hidden, its view is removed and its fields are nulled. alarmContainer
        // then stays null, so updateNextAlarm returns early.
        if (PanelPrefs.hideNextAlarm || Build.BRAND.equalsIgnoreCase("vivo")) {
            View alarm = headerTextContainer.findViewById(R.id.alarm_container);
            ((ViewGroup) alarm.getParent()).removeView(alarm);
            nextAlarmText = null;
            nextAlarmIcon = null;
        } else {
            alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            alarmContainer = headerTextContainer.findViewById(R.id.alarm_container);
            alarmContainer.setOnClickListener(this);
        }
        Resources res = getResources();
        // The header height starts from a base dimension and is adjusted below for each layout
        // option.
        int height = res.getDimensionPixelSize(R.dimen.status_bar_header_height3);
        if (PanelPrefs.brightnessInHeader) {
            height += res.getDimensionPixelSize(R.dimen.status_bar_brightness_height);
        }
        final ViewGroup hicon = findViewById(R.id.quick_qs_status_icons);
        boolean senamelessMode = !PanelPrefs.hideSystemIcons;
        View systemIconsHolder;
        if (senamelessMode) {
            systemIconsHolder = findViewById(R.id.quick_status_bar_system_icons);
        } else {
            // Without system icons, their row is removed, its height is subtracted and both rows
            // get side padding instead.
            systemIconsHolder = null;
            removeView(findViewById(R.id.quick_status_bar_system_icons));
            height -= res.getDimensionPixelOffset(R.dimen.status_top_black_height);
            int padding = res.getDimensionPixelOffset(R.dimen.notification_content_image_margin_end);
            int headerPadding = res.getDimensionPixelOffset(R.dimen.notification_content_margin_end);
            hicon.setPadding(padding, 0, padding, 0);
            headerTextContainer.setPadding(headerPadding, 0, headerPadding, 0);
        }


        if (senamelessMode) {
            // Requires mContext to be a StatusBarHost. If the system icons row is shorter than the
            // status bar height, it is raised to that height and the header grows by the
            // difference, for example 60 to 80 adds 20.
            int realNavWidth = ((StatusBarHost) mContext).getStatusBarHeight();
            if ((systemIconsHolder.getLayoutParams().height < realNavWidth)) {
                int heightDifference = realNavWidth - systemIconsHolder.getLayoutParams().height;
                height = height + heightDifference;
                systemIconsHolder.getLayoutParams().height = realNavWidth;
            }
        }

        // Dark backgrounds, below 0.4 luminance, use the host icon color. Lighter ones use a
        // contrast color found against the background.
        boolean lowContrast = ColorUtil.calculateLuminance(PanelPrefs.backgroundColor) < 0.4f;
        boolean brandBroke = false;
        // Children of hicon are removed by position, so indices depend on the layout order. When
        // system icons are shown, child 0 is removed first, which shifts later indices down by
        // one. That is why each mode uses different indices below.
        if (HeaderStyle.showHeaderDate || HeaderStyle.showHeaderIcons) {
            height += DisplayUtil.dpToPx(mContext, 20);
            if (HeaderStyle.tallHeader) {
                height += DisplayUtil.dpToPx(mContext, 12);
            }
            if (senamelessMode) {
                hicon.removeViewAt(0);
            }
            if (HeaderStyle.showHeaderIcons) {
                iconsHolder = hicon.findViewById(R.id.qs_status_icons);
                // Gives the status icons the image view that precedes the carrier text, and
                // whether the alarm section still exists.
                iconsHolder.initialize(((ImageView) ((ViewGroup) carrierText.getParent()).getChildAt(0)), nextAlarmIcon != null);
                if (PanelPrefs.batteryInStatusIcons) {
                    battery = hicon.findViewById(R.id.battery);
                    if (senamelessMode) {
                        ((ViewGroup) systemIconsHolder).removeViewAt(3);
                    }
                } else {
                    if (senamelessMode) {
                        battery = systemIconsHolder.findViewById(R.id.battery);
                    }
                    hicon.removeViewAt(3);
                }
            } else {
                if (senamelessMode) {
                    battery = systemIconsHolder.findViewById(R.id.battery);
                    // Each removal shifts the next child into index 1, so these three calls remove
                    // the original children at 1, 2 and 3.
                    hicon.removeViewAt(1);
                    hicon.removeViewAt(1);
                    hicon.removeViewAt(1);
                } else {
                    hicon.removeViewAt(2);
                    hicon.removeViewAt(2);
                    hicon.removeViewAt(2);
                }
            }
            if (HeaderStyle.showHeaderDate) {
                if (senamelessMode) {
                    View dateView = systemIconsHolder.findViewById(R.id.date);
                    ((ViewGroup) systemIconsHolder).removeView(dateView);
                }
            } else {
                // The index depends on whether child 0 was already removed above.
                hicon.removeViewAt(senamelessMode ? 0 : 1);
            }
            TouchAnimator.Builder builder = new TouchAnimator.Builder();
            builder.addFloat(hicon, "alpha", 1f, 0f);
            builder.setEndDelay(0.5f);
            // footerAnimator exists only in this branch, which is why setExpansion checks it for
            // null.
            footerAnimator = builder.build();

            tintViews(hicon, lowContrast ? QSHost.getIconColor(false)
                    : ColorUtil.findContrastColor(0xff3b3b3b, PanelPrefs.backgroundColor, true, 6));
        } else {
            // With neither date nor icons, both rows are removed and the header is 6 dp shorter.
            // brandBroke then moves the tile row down by a 28 dp top margin.
            removeView(hicon);
            removeView(headerTextContainer);
            if (HeaderStyle.tallHeader) {
                height += DisplayUtil.dpToPx(mContext, 10);
            }
            if (senamelessMode) {
                battery = systemIconsHolder.findViewById(R.id.battery);
            }
            hicon.removeViewAt(3);
            height -= DisplayUtil.dpToPx(mContext, 6);
            brandBroke = true;
        }
        // systemIconsHolder is null when system icons are hidden, in which case tintViews does
        // nothing.
        tintViews(systemIconsHolder, 0xffffffff);
        tintViews(headerTextContainer, lowContrast ? QSHost.getIconColor(false)
                : ColorUtil.findContrastColor(0xff3b3b3b, PanelPrefs.backgroundColor, true, 6));
        if (brandBroke) {
            MarginLayoutParams lp = (MarginLayoutParams) quickHeader.getLayoutParams();
            lp.topMargin = DisplayUtil.dpToPx(mContext, 28);
        }

        // A battery controller is created only when a battery view was kept. Attach and detach
        // toggle its listening.
        if (battery != null) {
            batteryController = new BatteryControllerImpl(mContext);
            battery.setBatteryController((BatteryControllerImpl) batteryController);
            battery.setOnClickListener(this);
        }
        // Fixes the header height computed above.
        setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, height));
        createHeaderAnimator();
        // Fills in carrier text only if the layout left it empty.
        updateCarrierText();
    }

    @Override
    public void setCallback(TileHolder.Callback callback) {
        quickHeader.setCallback(callback);
    }

    /**
     * carrierText must not be null. An empty string falls back to the text from
     * QSStatusIconsHolder.
     */
    public void setCarrierText(String carrierText) {
        if (carrierText.isEmpty()) {
            this.carrierText.setText(QSStatusIconsHolder.getCarrierText(mContext));
        } else {
            this.carrierText.setText(carrierText);
        }
    }

    @Override
    public void setExpanded(boolean expanded) {
        // Repeated calls with the same state do nothing.
        if (this.expanded == expanded) {
            return;
        }
        quickHeader.setExpanded(expanded);
        footer.setExpanded(expanded);
        this.expanded = expanded;
    }

    @Override
    public void setExpansion(float expansion) {
        // footer and headerAnimator must already exist, from setFooter and onFinishInflate.
        footer.setExpansion(expansion);
        if (footerAnimator != null) {
            footerAnimator.setPosition(expansion);
        }
        headerAnimator.setPosition(expansion);
    }

    @Override
    public void setFooter(QSFooter footer) {
        this.footer = footer;
        // Uses the same dark-background test as the header, but a different base color for the
        // contrast search.
        boolean lowContrast = ColorUtil.calculateLuminance(PanelPrefs.backgroundColor) < 0.4f;
        int color = lowContrast ? QSHost.getIconColor(false)
                : ColorUtil.findContrastColor(0xff000000, PanelPrefs.backgroundColor, true, 6);
        tintViews(this.footer, color);
        // Requires an attached parent that contains a qs_customize view.
        tintViews(((View) getParent()).findViewById(R.id.qs_customize), color);
    }

    @Override
    public void setHeaderTextVisibility(int visibility) {
        headerTextContainer.setVisibility(visibility);
    }

    @Override
    public void setListening(boolean listening) {
        // The guard keeps registration paired: the receiver is unregistered only after it was
        // registered.
        if (listening == this.listening) {
            return;
        }
        this.listening = listening;
        quickHeader.setListening(listening);
        if (listening) {
            mContext.registerReceiver(ringerReceiver, new IntentFilter("android.media.INTERNAL_RINGER_MODE_CHANGED_ACTION"));
        } else {
            mContext.unregisterReceiver(ringerReceiver);
        }
        if (iconsHolder != null) {
            iconsHolder.setListening(listening);
        }
    }

    @Override
    public void setQSPanel(QSPanel qsPanel) {
        // setFooter must have run first, since footer is used here.
        setupHost(qsPanel.getHost());
        footer.setQSPanel(qsPanel);
    }

    public void setupHost(QSHost host) {
        this.host = host;
        // Passes no customizer; the quick row loads its tiles from the host here.
        quickHeader.initCustomizer(host, null);
        if (iconsHolder != null) {
            iconsHolder.setSignalIcon(host.getSignalIcon());
        }
    }

    private final BroadcastReceiver ringerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra gives -1, which updateRingerStatus treats as hidden.
            ringerMode = intent.getIntExtra(AudioManager.EXTRA_RINGER_MODE, -1);
            updateSeparator();
        }
    };
}
