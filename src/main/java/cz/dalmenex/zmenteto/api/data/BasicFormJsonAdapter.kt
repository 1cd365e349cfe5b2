/*
 * Converts BasicForm to and from JSON with Moshi, using the keys email, date, gps and description.
 * The sub-adapter for each field type is looked up once, when the adapter is constructed, and
 * reused on every call. fromJson decides which fields may be null or absent.
 */
package cz.dalmenex.zmenteto.api.data

import com.google.android.gms.maps.model.LatLng
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

import java.util.Date

import kotlin.collections.emptySet

class BasicFormJsonAdapter(
	moshi: Moshi
) : JsonAdapter<BasicForm>() {
	/**
	 * The order here must match the branches in fromJson: selectName returns 0 for email through 3
	 * for description, and -1 for any other key.
	 */
	private val options: JsonReader.Options = JsonReader.Options.of("email",
			"date",
			"gps",
			"description")

	/**
	 * This is the same String lookup as stringAdapter. Whether null is accepted depends only on
	 * whether fromJson checks the result.
	 */
	private val nullableStringAdapter: JsonAdapter<String?> =
			moshi.adapter(String::class.java, emptySet(), "email")

	private val dateAdapter: JsonAdapter<Date> = moshi.adapter(Date::class.java, emptySet(), "date")

	private val latLngAdapter: JsonAdapter<LatLng> = moshi.adapter(LatLng::class.java, emptySet(),
			"gps")

	private val stringAdapter: JsonAdapter<String> =
			moshi.adapter(String::class.java, emptySet(), "description")

	/**
	 * The capacity of 31 is the exact length of the text: 21 + 9 + 1 characters.
	 */
	override fun toString(): String = buildString(31) {
		append("GeneratedJsonAdapter(").append("BasicForm").append(')')
	}

	override fun fromJson(reader: JsonReader): BasicForm {
		// The fields start null so that a key never seen can be detected after the loop. A
		// repeated key simply overwrites the earlier value.
		var email: String? = null
		var date: Date? = null
		var gps: LatLng? = null
		var description: String? = null
		reader.beginObject()
		while (reader.hasNext()) {
			when (reader.selectName(options)) {
				0 -> email = nullableStringAdapter.fromJson(reader)
				// An explicit JSON null for a required field fails here at once, with the reader's
				// path, before the missing-field check is reached.
				1 -> date = dateAdapter.fromJson(reader) ?: throw Util.unexpectedNull("date", "date",
						reader)
				2 -> gps = latLngAdapter.fromJson(reader) ?: throw Util.unexpectedNull("gps", "gps",
						reader)
				3 -> description = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("description",
						"description", reader)
				-1 -> {
					// Unknown name, skip it.
					reader.skipName()
					reader.skipValue()
				}
			}
		}
		reader.endObject()
		// A required key that is absent from the object throws here. email becomes null when it is
		// absent, so an object with only date, gps and description still decodes.
		return BasicForm(
			email = email,
			date = date ?: throw Util.missingProperty("date", "date", reader),
			gps = gps ?: throw Util.missingProperty("gps", "gps", reader),
			description = description ?: throw Util.missingProperty("description", "description", reader)
		)
	}

	/**
	 * Writes all four keys in a fixed order. To write a null BasicForm, wrap this adapter with
	 * nullSafe.
	 */
	override fun toJson(writer: JsonWriter, value: BasicForm?) {
		if (value == null) {
			throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
		}
		writer.beginObject()
		writer.name("email")
		nullableStringAdapter.toJson(writer, value.email)
		writer.name("date")
		dateAdapter.toJson(writer, value.date)
		writer.name("gps")
		latLngAdapter.toJson(writer, value.gps)
		writer.name("description")
		stringAdapter.toJson(writer, value.description)
		writer.endObject()
	}
}
