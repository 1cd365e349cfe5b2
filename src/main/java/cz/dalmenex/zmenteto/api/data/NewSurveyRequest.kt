/*
 * Describes the body sent to create a survey; Moshi maps it by snake_case names. numberOfFiles
 * defaults to the size of fileIds, or null when fileIds is null.
 */
package cz.dalmenex.zmenteto.api.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class NewSurveyRequest(
    @Json(name = "file_ids") val fileIds: List<Int>? = emptyList(),
    @Json(name = "form_id") val formId: Int = 11,
    @Json(name = "gdpr_agreement") val gdprAgreement: Boolean = false,
    @Json(name = "number_of_files") val numberOfFiles: Int? = fileIds?.size,
    @Json(name = "subcategory_id") val subcategoryId: Int,
    @Json(name = "values") val values: BasicForm
)
