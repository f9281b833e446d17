/*
 * On a click, runs InMobiAdActivity.access$700 for the stored activity first, and only after that
 * calls closeAd on that activity's adController.
 */
package com.inmobi.ads.rendering;

import android.view.View;

import com.inmobi.media.SdkLogger;

final class InMobiAdActivityClosure7
        implements View.OnClickListener {

    final InMobiAdActivity outerActivity;

    InMobiAdActivityClosure7(final InMobiAdActivity activity) {
        outerActivity = activity;
    }

    @Override
    public final void onClick(View view) {
        InMobiAdActivity.access$700(outerActivity);
        try {
            outerActivity.adController.closeAd();
        } catch (final Exception e) {
            SdkLogger.log(2, "InMobi", "SDK encountered unexpected error in " +
                    "processing close request");
        }
    }

}
