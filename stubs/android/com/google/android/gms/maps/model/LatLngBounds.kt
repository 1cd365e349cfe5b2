// Stand-in for Google Play services maps (not served to this build): a rectangle given by its
// south-west and north-east corners.
package com.google.android.gms.maps.model

data class LatLngBounds(@JvmField val southwest: LatLng, @JvmField val northeast: LatLng) {
    /**
     * The middle of the rectangle. When the bounds cross the antimeridian (east below west), the
     * east edge is taken one turn further so the middle lies inside them.
     */
    val center: LatLng
        get() {
            val east = if (northeast.longitude < southwest.longitude) northeast.longitude + 360 else northeast.longitude
            val longitude = (southwest.longitude + east) / 2
            return LatLng(
                (southwest.latitude + northeast.latitude) / 2,
                if (longitude >= 180) longitude - 360 else longitude
            )
        }
}
