// Stand-in for Google Play services maps (not served to this build): where the map camera looks
// (the centre of the view) and how far it is zoomed.
package com.google.android.gms.maps.model

data class CameraPosition(@JvmField val target: LatLng, @JvmField val zoom: Float)
