/*
 * Holds three survey counters, each a non-null Int, so every annotated JSON key must be present.
 */
package cz.dalmenex.zmenteto.api.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SurveysCount (

        @Json(name = "chat_answered_surveys")
        val chatAnsweredSurveys: Int,

        @Json(name = "chat_surveys")
        val chatSurveys: Int,

        @Json(name = "surveys")
        val surveys: Int
)
