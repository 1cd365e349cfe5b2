/*
 * Carries four optional messages, with JSON keys matching the property names.
 */
package cz.dalmenex.zmenteto.api.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ValidationMessages(
        val tooLong: String?,
        val required: String?,
        val badFormat: String?,
        val required2: String?
)
