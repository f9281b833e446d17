package com.welvelia.pns.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.ImageView;

import com.welvelia.pns.notificationpanel.StatusBarWindowView;

// A full-screen cover showing a picture of the panel while the service works the system shade behind it.
public class AirCoverView extends ImageView {
    private Bitmap picture;

    public AirCoverView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_START);
    }

    // Takes the window's current look.
    public void attachTo(StatusBarWindowView window) {
        if (window.getWidth() == 0 || window.getHeight() == 0) {
            return;
        }
        picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        setImageBitmap(picture);
    }

    public void detachFrom(StatusBarWindowView window) {
        setImageDrawable(null);
        if (picture != null) {
            picture.recycle();
            picture = null;
        }
    }
}
