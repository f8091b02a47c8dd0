// Stand-in for Google Play services, which needs the Google Play services app that no machine here has.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
