/*
 * Stand-in for the Google Maps SDK's map fragment (not served here): it shows the given view and
 * counts as resumed while that view is attached to a window.
 */
package com.google.android.gms.maps;

import android.view.View;

public class SupportMapFragment {

    private final View view;

    public SupportMapFragment(View view) {
        this.view = view;
    }

    public boolean isResumed() {
        return view.isAttachedToWindow();
    }

    public View getView() {
        return view;
    }
}
