package cz.dalmenex.zmenteto.api.data

import com.squareup.moshi.JsonClass

/**
 * Both values come as decimal strings, e.g. "50.087451".
 */
@JsonClass(generateAdapter = true)
data class SurveyDataGPS(
    val latitude: String,
    val longitude: String
)
