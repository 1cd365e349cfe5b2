/*
 * GeoJSON feature collection of surveys; type defaults to "FeatureCollection" when one is built in
 * code.
 */
package cz.dalmenex.zmenteto.api.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class FeatureCollection(
    @Json(name = "features") val features: List<Feature>,
    @Json(name = "type") val type: String = "FeatureCollection"
)
