package com.welvelia.pns.stack;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

// The panel's column of notification rows.
public class NotificationStackLayout extends LinearLayout {

    public NotificationStackLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Keeps the last row clear of the navigation bar.
    public void setNavBarHeight(int navBarHeight) {
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), navBarHeight);
    }
}
