/*
 * One status-change entry: the current status id and the time are required, while the previous
 * status id may be null.
 */
package cz.dalmenex.zmenteto.api.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.util.Date

@JsonClass(generateAdapter = true)
data class SurveyStatusHistory(
    @Json(name = "current_status_id") val currentStatusId: Int,
    @Json(name = "previous_status_id") val previousStatusId: Int?,
    @Json(name = "updated_at") val updatedAt: Date
)
