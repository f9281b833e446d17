package b.e.a.d0;

import android.content.res.Configuration;
import android.content.res.Resources;

public class ResourceUtils {
    public static boolean isNightMode(Resources res) {
        return (res.getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }
}
