/*
 * Holds a survey status read from JSON, with snake_case keys mapped to properties; only name is
 * required, and every other field may be null.
 */
package cz.dalmenex.zmenteto.api.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SurveyStatus(
    @Json(name = "color_hex") val colorHex: String?,
    @Json(name = "description") val description: String?,
    @Json(name = "id") val id: Int?,
    @Json(name = "ids") val ids: List<Int>?,
    @Json(name = "name") val name: String,
    @Json(name = "secondary_color_hex") val secondaryColorHex: String?,
    @Json(name = "status_history") val surveyStatusHistory: List<SurveyStatusHistory>?
)
