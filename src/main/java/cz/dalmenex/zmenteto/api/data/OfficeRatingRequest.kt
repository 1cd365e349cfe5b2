package cz.dalmenex.zmenteto.api.data

import com.squareup.moshi.JsonClass
import java.util.Date

/**
 * OfficeRatingRequestJsonAdapter maps the JSON keys; desk and ratingDescription may be null.
 */
@JsonClass(generateAdapter = true)
data class OfficeRatingRequest(
    val date: Date,
    val departmentId: Int,
    val desk: String?,
    val finalRating: Int,
    val ratingDescription: String?,
    val ratingsList: List<OfficeRating>
)
