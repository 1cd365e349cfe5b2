package cz.dalmenex.zmenteto.api.data

import com.squareup.moshi.JsonClass

/**
 * lat and lng are null when the division has no position of its own.
 */
@JsonClass(generateAdapter = true)
data class OfficeDivision(
    val id: Int,
    val name: String,
    val lat: Double?,
    val lng: Double?,
    val departments: List<OfficeDivisionDepartment>
)
