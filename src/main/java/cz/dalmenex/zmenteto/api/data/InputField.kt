/*
 * Holds one form input field read from JSON; the five nullable properties may be absent in the
 * input.
 */
package cz.dalmenex.zmenteto.api.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class InputField(
    val name: String,
    val label: String,
    val type: String,
    val required: Boolean,
    val required2: Boolean,
    val order: Int?,
    val size: Int?,
    val validationRegex: String?,
    val placeholder: String?,
    val additionalText: String?)
