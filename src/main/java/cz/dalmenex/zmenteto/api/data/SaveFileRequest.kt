/*
 * Describes one file to save: its name, content Uri and order.
 */
package cz.dalmenex.zmenteto.api.data

import android.net.Uri

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class SaveFileRequest(
    val name: String,
    val data: Uri,
    val order: Int
)
