package com.welvelia.pns.notificationpanel;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.welvelia.pns.R;
import com.welvelia.pns.stack.NotificationStackLayout;

// The panel of notifications: a header with the carrier and the column of rows.
public class NotificationPanelView extends PanelView {
    public NotificationStackLayout notificationStack;
    private TextView carrierText;

    public NotificationPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        notificationStack = findViewById(R.id.notification_stack);
        carrierText = findViewById(R.id.carrier_text);
    }

    // The header starts under the status bar.
    public void setStatusBarHeight(int statusBarHeight) {
        setPadding(getPaddingLeft(), statusBarHeight, getPaddingRight(), getPaddingBottom());
    }

    public void setCarrierText(String text) {
        carrierText.setText(text);
    }

    // Before the cover takes its picture: the panel shows itself fully open.
    public void onOverlayStart() {
        setVisibility(VISIBLE);
        setExpansion(1f);
    }

    // Once the cover shows the picture, the panel gets out of the system shade's way.
    public void onOverlayReady() {
        setVisibility(INVISIBLE);
    }

    // The window came back (after a fullscreen app): it comes back as the strip.
    public void onWindowAttached() {
        if (isExpanded()) {
            collapse(false, 1f);
        }
    }
}
