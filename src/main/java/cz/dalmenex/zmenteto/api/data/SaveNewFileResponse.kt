/*
 * Reply to a file upload, carrying the new file's id from file_id.
 */
package cz.dalmenex.zmenteto.api.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SaveNewFileResponse(
    @Json(name = "file_id") val fileId: Int
)
