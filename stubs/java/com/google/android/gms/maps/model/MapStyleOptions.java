// Stand-in for Google Play services, which needs the Google Play services app that no machine here has.
package com.google.android.gms.maps.model;

public final class MapStyleOptions {
    final String json;

    public MapStyleOptions(String json) {
        this.json = json;
    }
}
