// Stand-in for Google Play services maps (not served to this build): a marker placed on a
// GoogleMap. The tag is free for the caller to attach its own object.
package com.google.android.gms.maps.model

class Marker internal constructor(val position: LatLng, val icon: BitmapDescriptor?) {
    var tag: Any? = null
}
