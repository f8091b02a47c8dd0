// Stand-in for Google Play services, which needs the Google Play services app that no machine here has.
package com.google.android.gms.maps;

public class UiSettings {
    boolean compass, toolbar, zoomControls, rotateGestures;

    public void setCompassEnabled(boolean enabled) {
        compass = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        toolbar = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGestures = enabled;
    }
}
