/*
 * Builds the tutorial pages when the activity is created and hands them to the pager, adapter and
 * page indicator inherited from PagedActivity. Three pages are always added, a Wi-Fi page only on
 * Android P or later, and a Chrome page only when Chrome resolves to a launchable activity. In
 * night mode the system bars are darkened first. An optional "jump_to_page" extra picks the
 * starting page.
 */
package com.welvelia.shades.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;

import b.e.a.d0.ResourceUtils;
import b.e.a.i0.o0.PagedActivity;
import b.e.a.i0.o0.TutorialItem;
import b.e.a.i0.o0.TutorialPagerAdapter;

import com.welvelia.pns.R;

import java.util.ArrayList;
import java.util.List;

public class TutorialActivity extends PagedActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Resources res = getResources();
        ArrayList<TutorialItem> items = new ArrayList<>();
        if (ResourceUtils.isNightMode(getResources())) {
            getWindow().setStatusBarColor(Color.BLACK);
            // The status bar turns black on any version, but the navigation bar is recolored only
            // from API 26 up.
            if (Build.VERSION.SDK_INT >= 26)
                getWindow().setNavigationBarColor(getResources().getColor(R.color.card_background_color));
        }
            // These three pages are unconditional, so the pager always has at least three pages,
            // shown in the order they are added here.
            items.add(new TutorialItem(4,
                    getString(R.string.title_tiles_tutorial),
                    res.getString(R.string.description_tiles_tutorial)));

            items.add(new TutorialItem(5,
                    getString(R.string.title_wallpaper),
                    res.getString(R.string.description_wallpaper)));

            items.add(new TutorialItem(0,
                    getString(R.string.title_launcher_gesture),
                    res.getString(R.string.description_launcher_gesture)));


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            items.add(new TutorialItem(1,
                    getString(R.string.title_setup_wifi),
                    res.getString(R.string.description_wifi_pie_message)));

        // Only offer the Chrome page when Chrome can actually be launched.
        boolean chromeAvailable = false;
        Intent chromeIntent = getPackageManager().getLaunchIntentForPackage("com.android.chrome");
        if (chromeIntent != null) {
            // A launch intent can exist without a matching default activity, so the intent is also
            // resolved before the page is offered.
            List<ResolveInfo> activities = getPackageManager().
                    queryIntentActivities(chromeIntent, PackageManager.MATCH_DEFAULT_ONLY);
            if (activities.size() > 0) chromeAvailable = true;
        }
        if (chromeAvailable)
            items.add(new TutorialItem(3,
                    getString(R.string.title_chrome_tabs),
                    res.getString(R.string.description_chrome_tutorial)));


        pages = items;
        pagerAdapter = new TutorialPagerAdapter(items, getPagerFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        // The count follows the conditional pages. For example, API 28 with Chrome gives 5 pages,
        // and an older device without Chrome gives 3.
        pageIndicator.setNumPages(items.size());
        Intent intent = getIntent();
        int pageNumber = intent.getIntExtra("jump_to_page", -1);
        // The extra is a pager position, not the first TutorialItem argument. The default -1 and 0
        // both leave the pager on the first page.
        if (pageNumber > 0) {
            viewPager.setCurrentItem(pageNumber);
        }
    }
}
