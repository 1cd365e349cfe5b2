/*
 * A department within an office division; lat and lng may be null.
 */
package cz.dalmenex.zmenteto.api.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class OfficeDivisionDepartment(
    val id: Int,
    val name: String,
    val lat: Double?,
    val lng: Double?
)
