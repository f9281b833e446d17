package b.e.a.j0;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.welvelia.shades.widgets.TileConfigLayout;

// When the collapse animation ends, the rows under the first are hidden.
public class CollapseAnimationListener extends AnimatorListenerAdapter {
    private final TileConfigLayout layout;

    public CollapseAnimationListener(TileConfigLayout layout) {
        this.layout = layout;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        TileConfigLayout.refreshChildVisibility(layout);
    }
}
