package com.welvelia.shades.widgets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvelia.pns.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TileConfigLayoutTest {

    @Test
    public void tapOnTheFirstRowExpandsAndCollapsesTheOthers() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TileConfigLayout layout = new TileConfigLayout(activity, null);
        FrameLayout first = new FrameLayout(layout.getContext());
        ImageView arrow = new ImageView(layout.getContext());
        arrow.setId(R.id.expand);
        first.addView(arrow);
        TextView second = new TextView(layout.getContext());
        second.setText("row");
        second.setVisibility(View.GONE);
        layout.addView(first, new ViewGroup.LayoutParams(100, 40));
        layout.addView(second);
        layout.onFinishInflate();
        activity.setContentView(layout, new ViewGroup.LayoutParams(100, ViewGroup.LayoutParams.WRAP_CONTENT));
        shadowOf(Looper.getMainLooper()).idle();

        first.performClick();
        assertEquals(View.VISIBLE, second.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(true, first.isEnabled());

        first.performClick();
        assertEquals(View.VISIBLE, second.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.GONE, second.getVisibility());
    }
}
