/*
 * Holds one file entry's metadata, with each property bound to its snake_case JSON key, such as
 * createdAt to "created_at". Every field is required and non-null.
 */
package cz.dalmenex.zmenteto.api.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SurveyFile (
    @Json(name = "created_at") val createdAt: String,
    @Json(name = "file_size") val fileSize : Int,
    @Json(name = "filename") val filename: String,
    @Json(name = "link") val link: String,
    @Json(name = "mime_type") val mimeType: String,
    @Json(name = "sort_order") val sortOrder: Int,
    @Json(name = "updated_at") val updatedAt: String,
)
