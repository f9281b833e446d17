package b.e.a.i0.o0;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.welvelia.pns.R;

import java.util.List;

// A screen of pages with a row of dots under them that follows the page shown.
public class PagedActivity extends FragmentActivity {
    public List<TutorialItem> pages;
    public PagerAdapter pagerAdapter;
    public ViewPager viewPager;
    public PageIndicator pageIndicator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paged);
        viewPager = findViewById(R.id.view_pager);
        pageIndicator = findViewById(R.id.page_indicator);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                pageIndicator.setCurrentPage(position);
            }
        });
    }

    public FragmentManager getPagerFragmentManager() {
        return getSupportFragmentManager();
    }
}
