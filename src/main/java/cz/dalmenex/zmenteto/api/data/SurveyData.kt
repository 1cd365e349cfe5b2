/*
 * Survey details as filed: the date, the description text and the GPS position.
 */
package cz.dalmenex.zmenteto.api.data

import com.squareup.moshi.JsonClass
import java.util.Date

@JsonClass(generateAdapter = true)
data class SurveyData(
    val date: Date,
    val description: String,
    val surveyDataGPS: SurveyDataGPS
)
