package cz.dalmenex.zmenteto.api.data

import com.squareup.moshi.JsonClass
import java.util.Date

/**
 * SurveyJsonAdapter maps the JSON keys; only previewLink may be null.
 */
@JsonClass(generateAdapter = true)
data class Survey(
    val category: SurveyCategory,
    val createdAt: Date,
    val surveyData: SurveyData,
    val id: String,
    val regNum: String,
    val status: SurveyStatus,
    val subcategory: SurveyCategory,
    val updatedAt: Date,
    val previewLink: String?
)
