// Stand-in for Google Play services, which needs the Google Play services app that no machine here has.
// Only a field type in the app.
package com.google.android.gms.location.places.ui;

public class PlaceAutocompleteFragment extends android.app.Fragment {
}
