/*
 * Id and name of a survey category; Survey uses it for its subcategory too.
 */
package cz.dalmenex.zmenteto.api.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SurveyCategory(
    val id: Int,
    val name: String
)
