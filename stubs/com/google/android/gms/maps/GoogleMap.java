/*
 * Stand-in for the Google Maps SDK's map (not served here; a map renderer is not rebuilt): its
 * snapshot is a plain solid-colour bitmap of the map view's size, handed to the callback on the
 * main thread as the real SDK does.
 */
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public final class GoogleMap {

    /** The colour every snapshot is filled with. */
    public static final int SNAPSHOT_COLOR = Color.GREEN;

    private final View view;

    public GoogleMap(View view) {
        this.view = view;
    }

    public void snapshot(final SnapshotReadyCallback callback, Bitmap bitmap) {
        final Bitmap snapshot = bitmap != null && bitmap.getWidth() == view.getWidth() && bitmap.getHeight() == view.getHeight()
                ? bitmap : Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        snapshot.eraseColor(SNAPSHOT_COLOR);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onSnapshotReady(snapshot);
            }
        });
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }
}
