package b.e.a.h0;

import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;

public class InterpolatorUtils {
    // Fast out, slow in.
    public static final Interpolator SMOOTH_INTERPOLATOR = new PathInterpolator(0.4f, 0f, 0.2f, 1f);
}
