// Stand-in for Google Play services maps: a camera move, applied by GoogleMap.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    /** Bounds: centre them and take the zoom at which they fill the view less the padding (256 px world at zoom 0). */
    CameraPosition apply(CameraPosition from, View view) {
        if (bounds == null) {
            return new CameraPosition(target, zoom);
        }
        float z = from.zoom;
        double span = Math.max(bounds.northeast.latitude - bounds.southwest.latitude,
                bounds.northeast.longitude - bounds.southwest.longitude);
        int px = (view == null ? 0 : Math.min(view.getWidth(), view.getHeight())) - 2 * padding;
        if (span > 0 && px > 0) {
            z = (float) (Math.log(px * 360.0 / (256 * span)) / Math.log(2));
        }
        return new CameraPosition(bounds.getCenter(), z);
    }
}
