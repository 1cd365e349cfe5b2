// Stand-in for Google Play services maps (not served to this build): the map's UI switches.
// They are only stored, except isAllGesturesEnabled: when false, drags leave the camera alone.
package com.google.android.gms.maps

class UiSettings internal constructor() {
    var isMyLocationButtonEnabled = true
    var isZoomControlsEnabled = false
    var isCompassEnabled = true
    var isMapToolbarEnabled = true
    var isAllGesturesEnabled = true
}
