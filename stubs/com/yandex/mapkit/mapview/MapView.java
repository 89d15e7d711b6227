/*
 * Stand-in for Yandex MapKit's map view (not served here; a map renderer is not rebuilt): its
 * screenshot is a plain solid-colour bitmap of the view's size.
 */
package com.yandex.mapkit.mapview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

public class MapView extends View {

    /** The colour every screenshot is filled with. */
    public static final int SCREENSHOT_COLOR = Color.BLUE;

    public MapView(Context context) {
        super(context);
    }

    public Bitmap getScreenshot() {
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(SCREENSHOT_COLOR);
        return bitmap;
    }
}
