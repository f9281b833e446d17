package com.welvelia.pns.util;

import android.content.Context;
import android.graphics.Typeface;

import java.lang.reflect.Method;

public class FontUtils {
    // Makes Product Sans the default face of the app's text; where the system refuses, the default stays.
    public static void loadProductSans(Context context) {
        try {
            Method setDefault = Typeface.class.getDeclaredMethod("setDefault", Typeface.class);
            setDefault.setAccessible(true);
            setDefault.invoke(null, Typeface.createFromAsset(context.getAssets(), "fonts/ProductSans-Regular.ttf"));
        } catch (ReflectiveOperationException ignored) {
        }
    }
}
