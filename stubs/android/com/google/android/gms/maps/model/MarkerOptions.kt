// Stand-in for Google Play services maps (not served to this build): what GoogleMap.addMarker
// builds a marker from.
package com.google.android.gms.maps.model

class MarkerOptions {
    internal var latLng: LatLng? = null
    internal var iconDescriptor: BitmapDescriptor? = null

    fun position(latLng: LatLng): MarkerOptions = apply { this.latLng = latLng }

    fun icon(icon: BitmapDescriptor?): MarkerOptions = apply { iconDescriptor = icon }
}
