// Stand-in for Google Play services, which needs the Google Play services app that no machine here has.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polyline {
    final List<LatLng> points;
    private final List<Polyline> map;

    public Polyline(PolylineOptions options, List<Polyline> map) {
        this.points = options.points;
        this.map = map;
    }

    public void remove() {
        map.remove(this);
    }
}
