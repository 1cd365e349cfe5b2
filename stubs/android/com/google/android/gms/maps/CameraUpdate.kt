// Stand-in for Google Play services maps (not served to this build): a camera move made by
// CameraUpdateFactory. A null zoom keeps the map's current zoom.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng

class CameraUpdate internal constructor(private val target: LatLng, private val zoom: Float?) {
    internal fun applyTo(camera: CameraPosition): CameraPosition =
        CameraPosition(target, zoom ?: camera.zoom)
}
