/*
 * Holds one required numeric id, read from the JSON key id.
 */
package cz.dalmenex.zmenteto.api.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class OfficeRatingResponse(

    @Json(name = "id")
    val id: Double
)
