package com.welvelia.shades.notificationpanel.qs;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.welvelia.pns.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QSHeaderInfoLayoutTest {

    private View child(QSHeaderInfoLayout layout, int id, int width) {
        View view = new View(layout.getContext());
        view.setId(id);
        layout.addView(view, new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }

    private int[] laidOut(int direction) {
        QSHeaderInfoLayout layout = new QSHeaderInfoLayout(RuntimeEnvironment.getApplication());
        layout.setLayoutDirection(direction);
        View alarm = child(layout, R.id.alarm_container, 60);
        View separator = child(layout, R.id.status_separator, 10);
        View ringer = child(layout, R.id.ringer_container, 30);
        layout.onFinishInflate();
        layout.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 200, 20);
        return new int[]{alarm.getLeft(), separator.getLeft(), ringer.getLeft(), ringer.getRight()};
    }

    @Test
    public void laysAlarmSeparatorAndRingerSideBySideMirroredInRtl() {
        int[] ltr = laidOut(View.LAYOUT_DIRECTION_LTR);
        assertEquals(0, ltr[0]);
        assertEquals(60, ltr[1]);
        assertEquals(70, ltr[2]);
        assertEquals(100, ltr[3]);
        int[] rtl = laidOut(View.LAYOUT_DIRECTION_RTL);
        assertEquals(140, rtl[0]);
        assertEquals(130, rtl[1]);
        assertEquals(100, rtl[2]);
        assertEquals(130, rtl[3]);
    }
}
