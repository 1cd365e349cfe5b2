/*
 * Serializes a LatLng as one string: latitude, comma-space, then longitude, so (50.0, 14.5)
 * becomes "50.0, 14.5".
 */
package cz.dalmenex.zmenteto.api.data

import com.google.android.gms.maps.model.LatLng
import com.squareup.moshi.ToJson

class LatLngAdapter {
    @ToJson
    fun toJson(latLng: LatLng): String = latLng.latitude.toString() + ", " +
            latLng.longitude.toString()
}
