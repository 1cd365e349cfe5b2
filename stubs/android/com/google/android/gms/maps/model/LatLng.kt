// Stand-in for Google Play services maps (not served to this build): a latitude/longitude pair.
// The fields are JVM fields because android-maps-utils (SphericalUtil) reads them as fields.
package com.google.android.gms.maps.model

data class LatLng(@JvmField val latitude: Double, @JvmField val longitude: Double)
