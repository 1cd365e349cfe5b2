/*
 * Holds a form's optional email, its date, GPS position and description text.
 */
package cz.dalmenex.zmenteto.api.data

import com.google.android.gms.maps.model.LatLng
import com.squareup.moshi.JsonClass

import java.util.Date

@JsonClass(generateAdapter = true)
data class BasicForm (
	val email: String?,
	val date: Date,
	val gps: LatLng,
	val description: String
)
