package b.e.a.i0.o0;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.welvelia.pns.R;

// A row of dots, one a page; the dot of the page shown is opaque.
public class PageIndicator extends LinearLayout {
    private int currentPage;

    public PageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    public void setNumPages(int numPages) {
        removeAllViews();
        int size = getResources().getDimensionPixelSize(R.dimen.page_dot_size);
        for (int i = 0; i < numPages; i++) {
            View dot = new View(getContext());
            dot.setBackgroundResource(R.drawable.page_dot);
            LayoutParams params = new LayoutParams(size, size);
            params.setMargins(size / 2, 0, size / 2, 0);
            addView(dot, params);
        }
        setCurrentPage(currentPage);
    }

    public void setCurrentPage(int page) {
        currentPage = page;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setAlpha(i == page ? 1f : 0.3f);
        }
    }
}
