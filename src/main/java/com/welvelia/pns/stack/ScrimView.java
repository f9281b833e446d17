package com.welvelia.pns.stack;

import android.content.Context;
import android.view.View;

import com.welvelia.pns.R;

// Covers the navigation bar with the panel's colour as far as the panel is open.
public class ScrimView extends View {

    public ScrimView(Context context) {
        super(context);
        setBackgroundColor(context.getColor(R.color.panel_background));
        setAlpha(0f);
    }
}
