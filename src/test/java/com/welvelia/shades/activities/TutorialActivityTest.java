package com.welvelia.shades.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import b.e.a.i0.o0.TutorialItem;

import com.welvelia.pns.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {

    private String types(TutorialActivity activity) {
        StringBuilder types = new StringBuilder();
        for (TutorialItem item : activity.pages) {
            types.append(item.type);
        }
        return types.toString();
    }

    @Test
    public void showsTilesWallpaperGestureAndWifiPages() {
        TutorialActivity activity = Robolectric.setupActivity(TutorialActivity.class);
        assertEquals("4501", types(activity));
        assertEquals(4, activity.pagerAdapter.getCount());
        assertEquals(4, activity.pageIndicator.getChildCount());
        assertEquals(1f, activity.pageIndicator.getChildAt(0).getAlpha(), 0f);
        TextView title = activity.viewPager.findViewById(R.id.tutorial_title);
        assertEquals(activity.getString(R.string.title_tiles_tutorial), title.getText().toString());
    }

    @Test
    public void addsTheChromePageWhenChromeLaunches() {
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName chrome = new ComponentName("com.android.chrome", "com.android.chrome.Main");
        packageManager.addActivityIfNotPresent(chrome);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        launcher.addCategory(Intent.CATEGORY_DEFAULT);
        packageManager.addIntentFilterForActivity(chrome, launcher);
        TutorialActivity activity = Robolectric.setupActivity(TutorialActivity.class);
        assertEquals("45013", types(activity));
    }

    @Test
    public void opensOnTheJumpToPage() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TutorialActivity.class).putExtra("jump_to_page", 2);
        TutorialActivity activity = Robolectric.buildActivity(TutorialActivity.class, intent).setup().get();
        assertEquals(2, activity.viewPager.getCurrentItem());
        assertEquals(1f, activity.pageIndicator.getChildAt(2).getAlpha(), 0f);
        assertEquals(0.3f, activity.pageIndicator.getChildAt(0).getAlpha(), 0f);
    }
}
