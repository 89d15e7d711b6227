/*
 * Stand-in for the Google Maps SDK's map view (not served here): a plain view holding its map in
 * the field "map", as the SDK reads it.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    private final GoogleMap map = new GoogleMap(this);

    public MapView(Context context) {
        super(context);
    }
}
