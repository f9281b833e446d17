/*
 * Builds and updates a row of status icons for a quick-settings header: headset, optional alarm,
 * signal, VPN, data activity, VoLTE, per-SIM carrier or data-type text, mobile signal bars and an
 * optional net-speed view. initialize must run first. It picks up to two active subscriptions,
 * creates the child views and phone listeners, and subscribes to SignalDispatcher, whose values
 * are used as a drawable resource for the signal icon and as the data-activity image.
 * setListening(true) registers the airplane-mode observer and the headset receiver, and
 * updateAirplaneMode then starts or stops the PhoneStateListener callbacks; setListening(false)
 * undoes all of this. SignalStateListener writes signal levels into the mobile icons and writes
 * labels from dataTypeLabels into the carrier text, while setDataActivityIcon and setCarrierText
 * share one set of rules for what is visible and which layout params the mobile icon uses.
 */
package com.welvelia.shades.notificationpanel.qs;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.PersistableBundle;
import android.provider.Settings;
import android.telephony.CarrierConfigManager;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvelia.pns.R;
import com.welvelia.shades.config.prefs.SettingsPrefs;
import com.welvelia.shades.notificationpanel.qs.network.SignalDispatcher;
import com.welvelia.shades.widgets.NetSpeedView;

import java.lang.reflect.Field;
import java.util.List;

public class QSStatusIconsHolder extends LinearLayout {
    /**
     * Built with a null Handler, so onChange is not tied to the UI thread; onChange therefore
     * posts its work to this view.
     */
    private final AirplaneModeObserver airplaneModeObserver = new AirplaneModeObserver(null);
    /**
     * Maps a TelephonyManager network type to its data-type label. It stays empty until
     * updateDataTypeLabels runs, and lookups of missing types fall back to defaultDataLabel.
     */
    private final SparseArray<String> dataTypeLabels = new SparseArray<>();
    /**
     * Headset plug broadcasts, registered and unregistered together with the airplane observer in
     * setListening.
     */
    private final IntentFilter headsetFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
    private ImageView headsetIcon;
    private ImageView alarmIcon;
    private ImageView signalIcon;
    private ImageView vpnIcon;
    private ImageView dataActivityIcon;
    private ImageView volteIcon1;
    private ImageView volteIcon2;
    private TextView carrierText;
    private ImageView mobileIcon;
    private TextView carrierText2;
    private ImageView mobileIcon2;
    /**
     * Label for network types missing from dataTypeLabels: "G", or "3G" when the minimum-3G
     * resource is set.
     */
    private String defaultDataLabel;
    /**
     * Bound to the first active subscription when one exists; the second manager and listener stay
     * null unless a second ready SIM is found in initialize.
     */
    private TelephonyManager telephonyManager;
    private TelephonyManager telephonyManager2;
    private SignalStateListener signalListener;
    private SignalStateListener signalListener2;
    private ConnectivityManager connectivityManager;
    /**
     * Cached airplane-mode flag, read in initialize and updateAirplaneMode; while it is true,
     * setDataActivityIcon leaves the mobile icon's layout params unchanged.
     */
    private boolean airplaneMode;
    private NetSpeedView netSpeedView;
    /**
     * A state extra of 1 means plugged in, and a microphone extra of 1 selects the
     * headset-with-mic drawable; any other state hides the icon.
     */
    private BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getIntExtra("state", 0) == 1) {
                headsetIcon.setVisibility(VISIBLE);
                boolean mic = intent.getIntExtra("microphone", 0) == 1;
                headsetIcon.setImageResource(mic ? R.drawable.ic_headset_mic : R.drawable.ic_headset);
            } else {
                headsetIcon.setVisibility(GONE);
            }
        }
    };

    public QSStatusIconsHolder(Context context) {
        super(context);
    }

    public QSStatusIconsHolder(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QSStatusIconsHolder(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Returns the first subscription's carrier name, or "first | second" when a second active
     * subscription exists; for example, subscriptions named "A" and "B" give "A | B". Each name
     * falls back to the network operator name, then to the platform's default lockscreen carrier
     * string, then to "No service".
     */
    public static String getCarrierText(Context context) {
        List<SubscriptionInfo> subs = null;
        String carrier = null;
        String carrier2 = null;
        String formattedResult = "No service";
        int secondId = -1;
        // SubscriptionManager lookups need API 22; older devices go straight to the
        // TelephonyManager operator name.
        if (Build.VERSION.SDK_INT >= 22) {
            SubscriptionManager subscriptionManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            try {
                // Any Throwable, such as a missing permission, leaves subs null and so takes the
                // operator-name fallback below.
                subs = subscriptionManager.getActiveSubscriptionInfoList();
            } catch (Throwable ignored) {
            }
            if (subs != null && !subs.isEmpty()) {
                // String.valueOf turns a null carrier name into the text "null", which is why the
                // checks below compare against "null".
                carrier = String.valueOf(subs.get(0).getCarrierName()).trim();
                if (subs.size() >= 2) {
                    secondId = subs.get(1).getSubscriptionId();
                    carrier2 = String.valueOf(subs.get(1).getCarrierName()).trim();
                }
            }
        }
        TelephonyManager tM = null;
        // The TelephonyManager is fetched only when needed and is kept in tM for reuse by the
        // second-SIM branch.
        if (carrier == null || carrier.equals("null") || carrier.isEmpty()) {
            tM = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            carrier = tM.getNetworkOperatorName();
        }
        if (carrier != null && !carrier.isEmpty()) {
            formattedResult = carrier;
        } else {
            try {
                // Looks up the platform string by name at runtime; any failure keeps the "No
                // service" default.
                formattedResult = context.getResources().getText(Resources.getSystem().getIdentifier("android:string/lockscreen_carrier_default",
                        null, null)).toString();
            } catch (Throwable ignored) {
            }
        }
        // secondId is set only when two or more subscriptions were read, and in that case carrier2
        // was assigned too.
        if (secondId != -1) {
            if (carrier2.equals("null") || carrier2.isEmpty()) {
                if (tM == null) {
                    tM = (TelephonyManager) context
                            .getSystemService(Context.TELEPHONY_SERVICE);
                }
                // Asks the TelephonyManager for the operator name of the second subscription id.
                carrier2 = tM.getNetworkOperatorName(secondId);
            }
            if (carrier2 == null || carrier2.isEmpty()) {
                carrier2 = "No service";
                try {
                    carrier2 = context.getResources().getText(Resources.getSystem().getIdentifier("android:string/lockscreen_carrier_default",
                            null, null)).toString();
                } catch (Throwable ignored) {
                }
            }
        }

        // With one subscription carrier2 stays null, so only the first name is returned.
        return carrier2 != null ? formattedResult + " | " + carrier2 : formattedResult;

    }

    /**
     * Gives mobileIcon the same LayoutParams object as signalIcon, which has a start margin. The
     * reference check avoids a new layout pass when the params are already shared.
     */
    private void syncMobileIconLayout() {
        if (mobileIcon.getLayoutParams() != signalIcon.getLayoutParams())
            mobileIcon.setLayoutParams(signalIcon.getLayoutParams());
    }

    /**
     * LISTEN_NONE stops all callbacks for each listener; this needs initialize to have created
     * telephonyManager and signalListener.
     */
    private void unlistenPhoneStates() {
        telephonyManager.listen(signalListener, PhoneStateListener.LISTEN_NONE);
        if (signalListener2 != null) {
            telephonyManager2.listen(signalListener2, PhoneStateListener.LISTEN_NONE);
        }
    }

    /**
     * A value of -1 hides the data-activity icon and lets non-empty carrier texts show in its
     * place. Any other value is a drawable resource that is shown, and the carrier texts are
     * hidden.
     */
    private void setDataActivityIcon(int res) {
        if (res == -1) {
            dataActivityIcon.setVisibility(GONE);
            // Texts that are empty stay hidden, since setCarrierText blanks a text when there is
            // no data connection.
            if (!carrierText.getText().equals("")) {
                carrierText.setVisibility(VISIBLE);
            }
            if (carrierText2 != null && !carrierText2.getText().equals("")) {
                carrierText2.setVisibility(VISIBLE);
            }
            syncMobileIconLayout();
            // The net-speed view is hidden only when neither carrier text is left visible.
            if (netSpeedView != null && carrierText.getVisibility() == GONE && (carrierText2 == null || carrierText2.getVisibility() == GONE)) {
                netSpeedView.setVisibility(GONE);
            }
        } else {
            // alignMobileIcon moves mobileIcon to the margin-free params while the activity icon
            // sits before it; in airplane mode showAirplaneMode keeps the signal icon's params
            // instead.
            if (!airplaneMode) alignMobileIcon();
            dataActivityIcon.setVisibility(VISIBLE);
            dataActivityIcon.setImageResource(res);

            if (!carrierText.getText().equals("")) {
                carrierText.setVisibility(GONE);
            }
            if (carrierText2 != null && !carrierText2.getText().equals("")) {
                carrierText2.setVisibility(GONE);
            }

            // The net-speed view is shown alongside the data-activity icon.
            if (netSpeedView != null) {
                netSpeedView.setVisibility(VISIBLE);
            }
        }

    }

    /**
     * Re-reads the global airplane setting. When it is on, this shows the airplane state, stops
     * phone callbacks and blanks both carrier texts; when it is off, it (re)starts data-connection
     * and signal-strength callbacks for each listener.
     */
    private void updateAirplaneMode() {
        airplaneMode = Settings.Global.getInt(mContext.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
        if (airplaneMode) {
            showAirplaneMode();
            unlistenPhoneStates();
            // Blanking through setCarrierText also hides the text, may hide the net-speed view and
            // refreshes the VoLTE icon.
            signalListener.setCarrierText("");
            if (signalListener2 != null) {
                signalListener2.setCarrierText("");
            }
        } else {
            telephonyManager.listen(signalListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE |
                    PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
            if (signalListener2 != null) {
                // showAirplaneMode hid the second mobile icon, so it is made visible again here
                // when airplane mode ends.
                mobileIcon2.setVisibility(VISIBLE);
                telephonyManager2.listen(signalListener2, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE |
                        PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
            }
        }
    }

    /**
     * Gives mobileIcon headsetIcon's params, which have the same size but no start margin.
     */
    private void alignMobileIcon() {
        if (mobileIcon.getLayoutParams() != headsetIcon.getLayoutParams())
            mobileIcon.setLayoutParams(headsetIcon.getLayoutParams());

    }

    /**
     * Sets a fixed image level of 20 on the mobile signal drawable. Resetting signalLevel to -99
     * makes the first strength callback after airplane mode differ from the stored value, so the
     * icons are redrawn.
     */
    private void showAirplaneMode() {
        mobileIcon.setImageLevel(20);
        signalListener.signalLevel = -99;
        syncMobileIconLayout();
        mobileIcon.invalidate();
        // mobileIcon2 and signalListener2 are created together in initialize, so a non-null icon
        // means the second listener exists.
        if (mobileIcon2 != null) {
            signalListener2.signalLevel = -99;
            mobileIcon2.setVisibility(GONE);
        }
    }

    /**
     * Applies the primary listener's level to the mobile drawable; while the data-activity icon is
     * visible, the mobile icon is kept on the margin-free params.
     */
    private void updateSignalLevel() {

        if (dataActivityIcon.getVisibility() == VISIBLE)
            alignMobileIcon();

        mobileIcon.setImageLevel(signalListener.signalLevel);
        mobileIcon.invalidate();
    }

    private void updateSecondSignalLevel() {
        mobileIcon2.setImageLevel(signalListener2.signalLevel);
        mobileIcon2.invalidate();
    }

    /**
     * getActiveNetwork needs API 23, and connectivityManager is assigned only on M and later, so
     * the null check also acts as the version guard.
     */
    @SuppressLint("NewApi")
    private void updateVpnIcon() {
        if (connectivityManager != null) {
            NetworkCapabilities capabilities =
                    connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
            // transport 4 is the VPN transport
            boolean isVpnOn = capabilities != null && capabilities.hasTransport(4);
            vpnIcon.setVisibility(isVpnOn ? VISIBLE : GONE);

        }

    }

    /**
     * A resource of 0 clears the image and hides the icon; any other value shows it.
     */
    public void setSignalIcon(int res) {
        signalIcon.setImageResource(res);
        if (res == 0) {
            signalIcon.setVisibility(GONE);
        } else {
            signalIcon.setVisibility(VISIBLE);
        }
    }

    /**
     * Rebuilds the network-type-to-label map from carrier config on API 29 and later, or from
     * SystemUI resources in res on older versions. Any exception, including a missing resource id,
     * falls to the catch block, which loads fixed defaults.
     */
    public void updateDataTypeLabels(Resources res) {
        try {
            // Passing this view's own resources throws on purpose, which routes to the default
            // labels in the catch block.
            if (res == mContext.getResources()) throw new Exception();
            boolean show4gForLte;
            boolean hideLtePlus;
            if (Build.VERSION.SDK_INT >=  29) {
                CarrierConfigManager configManager = (CarrierConfigManager) mContext.getSystemService(Context.CARRIER_CONFIG_SERVICE);
                // Reads the carrier config of the default subscription; when it is null, the 4G
                // and LTE-plus options are both false.
                PersistableBundle carrierConfig = configManager.getConfigForSubId(SubscriptionManager.getDefaultSubscriptionId());
                if (carrierConfig != null) {
                    show4gForLte = carrierConfig.getBoolean("show_4g_for_lte_data_icon_bool");
                    hideLtePlus = carrierConfig.getBoolean("hide_lte_plus_data_icon_bool");
                } else {
                    show4gForLte = false;
                    hideLtePlus = false;
                }
            } else {
                // getIdentifier returns 0 when the name is absent, and getBoolean(0) then throws,
                // which leads to the defaults.
                show4gForLte = res.getBoolean(res.getIdentifier("config_show4GForLTE", "bool", "com.android.systemui"));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    hideLtePlus = res.getBoolean(res.getIdentifier("config_hideLtePlus", "bool", "com.android.systemui"));
                } else {
                    // Below API 26 the LTE-plus label is always hidden.
                    hideLtePlus = true;
                }
            }
            int showMin3G = res.getIdentifier("config_showMin3G", "bool", "com.android.systemui");
            int hspaDistinguishable = res.getIdentifier("config_hspa_data_distinguishable", "bool", "com.android.systemui");

            dataTypeLabels.clear();
            dataTypeLabels.put(TelephonyManager.NETWORK_TYPE_EVDO_0, "3G");
            dataTypeLabels.put(TelephonyManager.NETWORK_TYPE_EVDO_A, "3G");
            dataTypeLabels.put(TelephonyManager.NETWORK_TYPE_EVDO_B, "3G");
            dataTypeLabels.put(TelephonyManager.NETWORK_TYPE_EHRPD, "3G");
            dataTypeLabels.put(TelephonyManager.NETWORK_TYPE_UMTS, "3G");

            // With the minimum-3G option on, unknown, EDGE and CDMA types and the default label
            // all read "3G" instead of "", "E", "1X" and "G".
            if (!res.getBoolean(showMin3G)) {
                dataTypeLabels.put(TelephonyManager.NETWORK_TYPE_UNKNOWN, "");
                dataTypeLabels.put(TelephonyManager.NETWORK_TYPE_EDGE, "E");
                dataTypeLabels.put(TelephonyManager.NETWORK_TYPE_CDMA, "1X");
                dataTypeLabels.put(TelephonyManager.NETWORK_TYPE_1xRTT, "1X");
                defaultDataLabel = "G";

            } else {
                dataTypeLabels.put(TelephonyManager.NETWORK_TYPE_UNKNOWN, "3G");
                dataTypeLabels.put(TelephonyManager.NETWORK_TYPE_EDGE, "3G");
                dataTypeLabels.put(TelephonyManager.NETWORK_TYPE_CDMA, "3G");
                dataTypeLabels.put(TelephonyManager.NETWORK_TYPE_1xRTT, "3G");
                defaultDataLabel = "3G";
            }
            String typeCode;
            // The HSPA family shows "H" only when the resource marks it as distinguishable;
            // otherwise it reads "3G".
            if (res.getBoolean(hspaDistinguishable)) {
                typeCode = "H";
            } else {
                typeCode = "3G";
            }
            dataTypeLabels.put(TelephonyManager.NETWORK_TYPE_HSDPA, typeCode);
            dataTypeLabels.put(TelephonyManager.NETWORK_TYPE_HSUPA, typeCode);
            dataTypeLabels.put(TelephonyManager.NETWORK_TYPE_HSPA, typeCode);
            dataTypeLabels.put(TelephonyManager.NETWORK_TYPE_HSPAP, typeCode);

            // For example, show4gForLte true and hideLtePlus false give LTE "4G" and LTE_CA "4G"
            // with a superscript plus (U+207A).
            if (show4gForLte) {
                dataTypeLabels.put(TelephonyManager.NETWORK_TYPE_LTE, "4G");
                if (hideLtePlus) {
                    dataTypeLabels.put(TelephonyManager.NETWORK_TYPE_LTE_CA, "4G");
                } else {
                    dataTypeLabels.put(TelephonyManager.NETWORK_TYPE_LTE_CA, "4G\u207A");
                }
            } else {
                dataTypeLabels.put(TelephonyManager.NETWORK_TYPE_LTE, "LTE");
                if (hideLtePlus) {
                    dataTypeLabels.put(TelephonyManager.NETWORK_TYPE_LTE_CA, "LTE");
                } else {
                    dataTypeLabels.put(TelephonyManager.NETWORK_TYPE_LTE_CA, "LTE\u207A");
                }
            }

            // IWLAN gets an empty label, so setCarrierText hides the text for it as it does when
            // there is no connection.
            dataTypeLabels.put(TelephonyManager.NETWORK_TYPE_IWLAN, "");
            dataTypeLabels.put(TelephonyManager.NETWORK_TYPE_NR, "5G");
        } catch (Exception e) {
            // The defaults match the resource path with minimum 3G off, HSPA not distinguished, 4G
            // labels used and LTE plus shown.
            dataTypeLabels.clear();
            dataTypeLabels.put(TelephonyManager.NETWORK_TYPE_EVDO_0, "3G");
            dataTypeLabels.put(TelephonyManager.NETWORK_TYPE_EVDO_A, "3G");
            dataTypeLabels.put(TelephonyManager.NETWORK_TYPE_EVDO_B, "3G");
            dataTypeLabels.put(TelephonyManager.NETWORK_TYPE_EHRPD, "3G");
            dataTypeLabels.put(TelephonyManager.NETWORK_TYPE_UMTS, "3G");

            dataTypeLabels.put(TelephonyManager.NETWORK_TYPE_UNKNOWN, "");
            dataTypeLabels.put(TelephonyManager.NETWORK_TYPE_EDGE, "E");
            dataTypeLabels.put(TelephonyManager.NETWORK_TYPE_CDMA, "1X");
            dataTypeLabels.put(TelephonyManager.NETWORK_TYPE_1xRTT, "1X");
            defaultDataLabel = "G";

            dataTypeLabels.put(TelephonyManager.NETWORK_TYPE_HSDPA, "3G");
            dataTypeLabels.put(TelephonyManager.NETWORK_TYPE_HSUPA, "3G");
            dataTypeLabels.put(TelephonyManager.NETWORK_TYPE_HSPA, "3G");
            dataTypeLabels.put(TelephonyManager.NETWORK_TYPE_HSPAP, "3G");

            dataTypeLabels.put(TelephonyManager.NETWORK_TYPE_LTE, "4G");
            dataTypeLabels.put(TelephonyManager.NETWORK_TYPE_LTE_CA, "4G\u207A");

            dataTypeLabels.put(TelephonyManager.NETWORK_TYPE_IWLAN, "");
            dataTypeLabels.put(TelephonyManager.NETWORK_TYPE_NR, "5G");

        }
    }

    /**
     * Creates all child views and listeners once, in display order. mobile3g, when given, shares
     * mobileIcon's drawable so it shows the same level. hasAlarm must be true for setAlarmVisible
     * to work later.
     */
    @SuppressLint("MissingPermission")
    public void initialize(ImageView mobile3g, boolean hasAlarm) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        }

        // Subscription-bound managers and listeners are only set up on API 22 and later when at
        // least one active subscription is readable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            SubscriptionManager subscriptionManager = (SubscriptionManager) mContext.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            List<SubscriptionInfo> subs = null;
            try {
                subs = subscriptionManager.getActiveSubscriptionInfoList();
            } catch (Throwable ignored) {
            }
            if (subs != null && !subs.isEmpty()) {
                int subId = subs.get(0).getSubscriptionId();
                if (Build.VERSION.SDK_INT >= 24) {
                    telephonyManager = new TelephonyManager(mContext, subId);
                } else {
                    telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
                }
                signalListener = new SignalStateListener(subId, false);

                volteIcon1 = new ImageView(mContext);
                volteIcon1.setImageResource(R.drawable.ic_volte_1);
                volteIcon1.setVisibility(GONE);

                // subId2 of 0 means no usable second SIM, and then no second-SIM views or listener
                // are created.
                int subId2 = 0;
                if (subs.size() >= 2) {
                    subId2 = subs.get(1).getSubscriptionId();
                    try {
                        // Reads the SIM state of slot index 1; any state other than READY drops
                        // the second SIM, while an exception keeps it.
                        int simState = telephonyManager.getSimState(1);
                        if (simState != TelephonyManager.SIM_STATE_READY) {
                            subId2 = 0;
                        }
                    } catch (Exception ignored) {
                    }
                }

                if (subId2 != 0) {
                    // Below API 24 no second VoLTE icon is created; setCarrierText returns before
                    // any VoLTE update on those versions.
                    if (Build.VERSION.SDK_INT >= 24) {
                        telephonyManager2 = new TelephonyManager(mContext, subId2);
                        volteIcon2 = new ImageView(mContext);
                        volteIcon2.setImageResource(R.drawable.ic_volte_2);
                        volteIcon2.setVisibility(GONE);
                    } else {
                        telephonyManager2 = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
                    }
                    signalListener2 = new SignalStateListener(subId2, true);

                    mobileIcon2 = new ImageView(mContext);
                    mobileIcon2.setImageDrawable(new SignalDrawable(mContext));

                    carrierText2 = new TextView(mContext);
                    carrierText2.setTextSize(12);
                }
            }


        }

        // Fallback when no subscription was read: the default manager, a listener with no
        // subscription binding, and a generic VoLTE icon on API 24 and later.
        if (telephonyManager == null) {
            telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            signalListener = new SignalStateListener();
            if (volteIcon1 == null && Build.VERSION.SDK_INT >= 24) {
                volteIcon1 = new ImageView(mContext);
                volteIcon1.setImageResource(R.drawable.ic_volte);
                volteIcon1.setVisibility(GONE);
            }
        }

        // carrierText does not exist yet, so a net-speed view created here does not copy its text
        // color.
        boolean showNetSpeed = SettingsPrefs.getPrefs(mContext).getBoolean("show_net_speed", false);
        setNetSpeedVisible(showNetSpeed);
        headsetIcon = new ImageView(mContext);
        headsetIcon.setVisibility(GONE);

        if (hasAlarm) {
            alarmIcon = new ImageView(mContext);
        }

        signalIcon = new ImageView(mContext);
        signalIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        vpnIcon = new ImageView(mContext);
        vpnIcon.setVisibility(GONE);
        vpnIcon.setImageResource(R.drawable.ic_vpn_outline);

        dataActivityIcon = new ImageView(mContext);
        dataActivityIcon.setVisibility(GONE);

        mobileIcon = new ImageView(mContext);
        mobileIcon.setImageDrawable(new SignalDrawable(mContext));
        if (mobile3g != null) {
            mobile3g.setImageDrawable(mobileIcon.getDrawable());
            mobile3g.setVisibility(VISIBLE);
        }

        // Both params objects have the same size; only smallIconParams gets a start margin, for
        // example 12 px when iconSize is 48.
        int iconSize = getResources().getDimensionPixelSize(R.dimen.qs_header_alarm_icon_size);
        LinearLayout.LayoutParams bigIconParams =
                new LinearLayout.LayoutParams(iconSize, iconSize);
        LinearLayout.LayoutParams smallIconParams = new LinearLayout.LayoutParams(iconSize,
                iconSize);
        smallIconParams.setMarginStart(iconSize / 4);

        signalIcon.setLayoutParams(smallIconParams);
        headsetIcon.setLayoutParams(bigIconParams);
        vpnIcon.setLayoutParams(smallIconParams);
        dataActivityIcon.setLayoutParams(smallIconParams);
        mobileIcon.setLayoutParams(bigIconParams);

        // Order of addView sets the row order: headset, alarm, signal, VPN, data activity, VoLTE,
        // first carrier text, first mobile icon, then the second SIM's text and icon. The
        // net-speed view was inserted at index 0 and so comes before all of them.
        addView(headsetIcon);
        if (hasAlarm) {
            alarmIcon.setLayoutParams(smallIconParams);
            alarmIcon.setVisibility(GONE);
            addView(alarmIcon);
        }
        addView(signalIcon);
        addView(vpnIcon);

        addView(dataActivityIcon);

        if (volteIcon1 != null) {
            volteIcon1.setLayoutParams(smallIconParams);
            addView(volteIcon1);
        }

        if (volteIcon2 != null) {
            volteIcon2.setLayoutParams(smallIconParams);
            addView(volteIcon2);
        }

        carrierText = new TextView(mContext);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textParams.setMarginStart(iconSize / 4);
        carrierText.setTextSize(12);
        carrierText.setVisibility(GONE);
        addView(carrierText, textParams);

        addView(mobileIcon);
        if (mobileIcon2 != null) {
            mobileIcon2.setLayoutParams(smallIconParams);
            carrierText2.setVisibility(GONE);
            addView(carrierText2, textParams);
            addView(mobileIcon2);
        }

        // Signal-level updates are posted to this view's thread; data-type updates call
        // setDataActivityIcon directly.
        SignalDispatcher.getInstance().addListener(new SignalDispatcher.Listener() {
            @Override
            public void onSignalLevelChanged(int signalLevel) {
                post(() -> setSignalIcon(signalLevel));
            }

            @Override
            public void onDataTypeChanged(int dataType) {
                setDataActivityIcon(dataType);
            }
        });
        // Sets the airplane flag early so setDataActivityIcon can read it before setListening
        // runs.
        airplaneMode = Settings.Global.getInt(mContext.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * alarmIcon exists only when initialize got hasAlarm true. Resource 0 clears the image when
     * the alarm is hidden.
     */
    public void setAlarmVisible(boolean visible) {
        if (visible) {
            alarmIcon.setImageResource(R.drawable.ic_alarm);
            alarmIcon.setVisibility(VISIBLE);
        } else {
            alarmIcon.setImageResource(0);
            alarmIcon.setVisibility(GONE);
        }
    }

    /**
     * Creates the view lazily at index 0, hidden until data activity or carrier text makes it
     * visible. Turning it off removes the view and drops the reference, so a later true creates a
     * new one.
     */
    public void setNetSpeedVisible(boolean visible) {
        if (visible && netSpeedView == null) {
            netSpeedView = new NetSpeedView(mContext);
            netSpeedView.setVisibility(GONE);
            if (carrierText != null) {
                netSpeedView.setTextColor(carrierText.getCurrentTextColor());
            }
            addView(netSpeedView, 0);
        } else {
            if (netSpeedView != null && !visible) {
                removeView(netSpeedView);
                netSpeedView = null;
            }
        }
    }

    /**
     * Listening registers the observer and receiver before reading the airplane state, which then
     * starts the phone callbacks. A false call unregisters the receiver, and
     * Context.unregisterReceiver throws when it is not registered, so each false must follow a
     * true.
     */
    public void setListening(boolean listening) {
        if (listening) {
            airplaneModeObserver.registerObserver();
            mContext.registerReceiver(headsetReceiver, headsetFilter);
            updateAirplaneMode();
            updateVpnIcon();
        } else {
            airplaneModeObserver.unregisterObserver();
            mContext.unregisterReceiver(headsetReceiver);
            unlistenPhoneStates();
        }
        // The net-speed counter runs only while listening.
        if (netSpeedView != null) {
            netSpeedView.setCounting(listening);
        }
    }

    class AirplaneModeObserver extends ContentObserver {
        private final Uri airplaneModeUri =
                Settings.System.getUriFor(Settings.Global.AIRPLANE_MODE_ON);

        AirplaneModeObserver(Handler handler) {
            super(handler);
        }

        /**
         * Removes any earlier registration of this observer before registering it on the
         * airplane-mode URI.
         */
        void registerObserver() {
            ContentResolver resolver = mContext.getContentResolver();
            resolver.unregisterContentObserver(this);
            resolver.registerContentObserver(airplaneModeUri, false, this);
            resolver.registerContentObserver(airplaneModeUri, false, this);
        }

        void unregisterObserver() {
            mContext.getContentResolver().unregisterContentObserver(this);
        }

        /**
         * Posts the re-read to the view's thread, since this observer has no handler.
         */
        @Override
        public void onChange(boolean selfChange) {
            post(QSStatusIconsHolder.this::updateAirplaneMode);
        }
    }

    /**
     * Per-SIM phone callbacks; secondary selects the second SIM's manager, carrier text, VoLTE
     * icon and mobile icon.
     */
    private class SignalStateListener extends PhoneStateListener {
        int signalLevel;
        boolean secondary;

        public SignalStateListener() {
            // -99 differs from any level this listener stores (at most 5), so the first strength
            // callback always redraws.
            signalLevel = -99;
        }

        public SignalStateListener(int subId, boolean secondary) {
            signalLevel = -99;
            this.secondary = secondary;
            // On API 26 and later the inherited mSubId is assigned directly; below that,
            // reflection is used, and any failure there is ignored.
            if (Build.VERSION.SDK_INT >= 26) {
                mSubId = subId;
            } else {
                // bind the listener to the subscription through the hidden field
                try {
                    Field field = PhoneStateListener.class.getDeclaredField("mSubId");
                    field.setAccessible(true);
                    field.setInt(this, subId);
                } catch (Throwable ignored) {
                }
            }

        }

        /**
         * An empty text hides this SIM's carrier text. A non-empty text is shown only while the
         * data-activity icon is hidden, since the two share that spot. Only the primary listener
         * changes the mobile icon's params.
         */
        public void setCarrierText(String text) {
            TextView target = secondary ? carrierText2 : carrierText;
            target.setText(text);
            if (text.isEmpty()) {
                target.setVisibility(GONE);
                if (!secondary && dataActivityIcon.getVisibility() == GONE) {
                    syncMobileIconLayout();
                }
                // For example, the second SIM blanking while the first text is GONE and the data
                // icon is GONE hides the net-speed view.
                if (netSpeedView != null && dataActivityIcon.getVisibility() == GONE &&
                        (secondary ? carrierText.getVisibility() ==
                                GONE : (carrierText2 == null || carrierText2.getVisibility() == GONE))) {
                    netSpeedView.setVisibility(GONE);
                }

            } else if (dataActivityIcon.getVisibility() == GONE) {
                target.setVisibility(VISIBLE);
                if (!secondary) {
                    alignMobileIcon();
                }
                if (netSpeedView != null) {
                    netSpeedView.setVisibility(VISIBLE);
                }

            }
            // VoLTE icons are updated only on API 24 and later, and exceptions from the query are
            // ignored.
            if (Build.VERSION.SDK_INT < 24) return;
            try {
                if (!secondary) {
                    volteIcon1.setVisibility(telephonyManager.isVolteAvailable() ?
                            VISIBLE : GONE);
                } else {
                    volteIcon2.setVisibility(telephonyManager2.isVolteAvailable() ?
                            VISIBLE : GONE);
                }
            } catch (Exception ignored) {
            }
        }

        /**
         * A connecting or connected state shows "R" when roaming, or else the label for
         * networkType, such as "4G" for LTE with the 4G option on. Any other state passes "",
         * which hides the text.
         */
        @Override
        public void onDataConnectionStateChanged(int state, int networkType) {
            String networkText = "";
            if (state == TelephonyManager.DATA_CONNECTING || state == TelephonyManager.DATA_CONNECTED) {
                networkText = (secondary ? telephonyManager2.isNetworkRoaming() : telephonyManager.isNetworkRoaming())
                        ? "R" : dataTypeLabels.get(networkType, defaultDataLabel);
            }
            setCarrierText(networkText);
        }

        @Override
        @SuppressLint("NewApi")
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            // A failing getLevel is treated as level 4; levels above 5 are capped at 5, and the
            // icon is redrawn only when the level changes.
            super.onSignalStrengthsChanged(signalStrength);
            int level;
            try {
                level = signalStrength.getLevel();
            } catch (Exception e) {
                level = 4;
            }
            if (level > 5) level = 5;
            if (signalLevel != level) {
                signalLevel = level;
                if (secondary) {
                    updateSecondSignalLevel();
                } else {
                    updateSignalLevel();
                }
            }
        }
    }
}
