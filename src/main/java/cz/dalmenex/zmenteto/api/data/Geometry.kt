package cz.dalmenex.zmenteto.api.data

import com.squareup.moshi.JsonClass

/**
 * GeoJSON point: coordinates are [longitude, latitude].
 */
@JsonClass(generateAdapter = true)
data class Geometry(
    val coordinates: List<Double>,
    val type: String
)
