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

    // The window came back (after a fullscreen app): it comes back as the strip.
    public void onWindowAttached() {
        if (isExpanded()) {
            collapse(false, 1f);
        }
    }
}
