/*
 * Reads and writes OfficeRatingResponse as a JSON object with the single key id. It uses a Double
 * adapter taken from Moshi once, at construction. fromJson skips any other keys and requires id to
 * be present and not null; toJson writes only that key.
 */
package cz.dalmenex.zmenteto.api.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class OfficeRatingResponseJsonAdapter(moshi: Moshi) : JsonAdapter<OfficeRatingResponse>() {
    /**
     * selectName gives 0 for "id" and -1 for any other name.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id")

    private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.javaPrimitiveType, emptySet(), "id")

    /**
     * The capacity 42 equals the length of the returned text.
     */
    override fun toString(): String = buildString(42) {
        append("GeneratedJsonAdapter(").append("OfficeRatingResponse").append(')') }

    override fun fromJson(reader: JsonReader): OfficeRatingResponse {
        var id: Double? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // The Double delegate also accepts integer JSON numbers, so an id of 42 is
                    // read as 42.0.
                    id = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A missing id throws only here, after the whole object has been consumed.
        return OfficeRatingResponse(
                id = id ?: throw Util.missingProperty("id", "id", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: OfficeRatingResponse?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        doubleAdapter.toJson(writer, value.id)
        writer.endObject()
    }
}
