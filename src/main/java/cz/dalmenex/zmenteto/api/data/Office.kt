/*
 * Maps an office JSON object, reading the key "adress" into address; every field except id is
 * nullable.
 */
package cz.dalmenex.zmenteto.api.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Office (
        val id: Int,
        val name: String?,
        @Json(name = "adress") val address: String?,
        val divisions: List<OfficeDivision>?
)
