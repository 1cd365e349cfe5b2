package cz.dalmenex.zmenteto.api.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * One GeoJSON feature: the survey travels as the feature's properties.
 */
@JsonClass(generateAdapter = true)
data class Feature(
    @Json(name = "type") val type: String = "Feature",
    @Json(name = "geometry") val geometry: Geometry,
    @Json(name = "properties") val survey: Survey
)
