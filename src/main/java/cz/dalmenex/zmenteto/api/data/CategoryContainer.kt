/*
 * Holds a status string, survey categories and validation messages keyed by string.
 */
package cz.dalmenex.zmenteto.api.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CategoryContainer (
	val status: String,
	val categories: List<SurveyCategory>,
	val validationMessages: Map<String, String>
)
