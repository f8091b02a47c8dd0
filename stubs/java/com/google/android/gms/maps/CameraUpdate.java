// Stand-in for Google Play services, which needs the Google Play services app that no machine here has.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    private final LatLng target;
    private final float zoom;
    private final float bearing;

    CameraUpdate(LatLng target, float zoom, float bearing) {
        this.target = target;
        this.zoom = zoom;
        this.bearing = bearing;
    }

    /** A NaN keeps the camera's current value. */
    CameraPosition apply(CameraPosition from) {
        return new CameraPosition(target != null ? target : from.target,
                Float.isNaN(zoom) ? from.zoom : zoom, Float.isNaN(bearing) ? from.bearing : bearing);
    }
}
