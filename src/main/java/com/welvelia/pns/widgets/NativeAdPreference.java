/*
 * Shows an InMobi native ad as a row in an AndroidX preference screen. The ad object is supplied
 * at construction and read each time the row is bound. When it is present and ready, the row's
 * content is replaced with an inflated ad layout holding the creative, title, call-to-action,
 * description, landing URL and icon, and an impression is recorded. Otherwise the standard
 * preference binding is used.
 */
package com.welvelia.pns.widgets;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.inmobi.ads.InMobiNative;
import com.squareup.picasso.Picasso;
import com.welvelia.pns.R;
import com.welvelia.pns.util.AdImpressionTracker;

public class NativeAdPreference extends Preference {

    private InMobiNative nativeAd;

    public NativeAdPreference(Context context, InMobiNative nativeAd) {
        super(context);
        this.nativeAd = nativeAd;
    }

    // Drops the reference to the native ad.
    @Override
    public void C() {
        super.C();
        nativeAd = null;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        // A null or not-yet-ready ad falls back to the normal preference view, so the row still
        // renders.
        if (nativeAd == null || !nativeAd.isReady()) {
            super.onBindViewHolder(holder);
            return;
        }

        ViewGroup parent = (ViewGroup) holder.itemView;

        LayoutInflater inflater = LayoutInflater.from(
                new ContextThemeWrapper(getContext(), R.style.AppTheme));
        // Inflated without attaching, because the finished layout is added to the parent by hand
        // after the old children are cleared.
        FrameLayout layout = (FrameLayout) inflater.inflate(R.layout.native_ad_layout,
                parent, false);

        View adCreative = nativeAd.getPrimaryViewOfWidth(getContext(), layout, parent, 50);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // The creative is placed at the end edge of the frame.
        params.gravity = Gravity.END;

        layout.addView(adCreative, params);

        ((TextView)layout.findViewById(R.id.ad_headline)).setText(nativeAd.getAdTitle());

        ((TextView)layout.findViewById(R.id.ad_call_to_action)).setText(nativeAd.getAdCtaText());
        layout.findViewById(R.id.ad_call_to_action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nativeAd.reportAdClickAndOpenLandingPage();
            }
        });

        ((TextView)layout.findViewById(R.id.ad_description)).setText(nativeAd.getAdDescription());
        ((TextView)layout.findViewById(R.id.ad_advertiser)).setText(nativeAd.getAdLandingPageUrl());

        Picasso.get().load(nativeAd.getAdIconUrl())
                .into(((ImageView) layout.findViewById(R.id.ad_app_icon)));

        // Removing the existing children makes each bind replace the row's content rather than
        // stacking a second copy beside it.
        parent.removeAllViews();
        parent.addView(layout);

        // Runs on every bind that shows a ready ad, so rebinding the same row reports again.
        AdImpressionTracker.onAdShown();
    }
}
