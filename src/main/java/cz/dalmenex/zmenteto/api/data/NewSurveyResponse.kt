/*
 * Holds a JSON object of a Double id and a reg_num string, both required by its adapter.
 */
package cz.dalmenex.zmenteto.api.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class NewSurveyResponse(
    @Json(name = "id") val id: Double,
    @Json(name = "reg_num") val regNum: String
)
