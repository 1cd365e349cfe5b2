package cz.dalmenex.zmenteto.api.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * One answered question: value is the number of stars given.
 */
@JsonClass(generateAdapter = true)
data class OfficeRating(
    @Json(name = "question_id") val questionId: Int,
    @Json(name = "value") val value: Int
)
