// Stand-in for Google Play services maps (not served to this build): called by
// MapView.getMapAsync with the view's map. The map is never null here; the parameter is nullable
// because the app's overrides declare it so.
package com.google.android.gms.maps

fun interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap?)
}
