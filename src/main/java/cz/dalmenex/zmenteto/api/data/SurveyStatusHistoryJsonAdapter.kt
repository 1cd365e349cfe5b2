/*
 * Converts between a SurveyStatusHistory and a JSON object keyed current_status_id,
 * previous_status_id and updated_at. The constructor resolves one delegate adapter per value type
 * from the supplied Moshi, and every fromJson and toJson call reuses them. fromJson gathers values
 * into local nullable variables, accepting the keys in any order. It checks the required fields
 * only after the whole object is consumed. toJson writes the keys in a fixed order.
 */
package cz.dalmenex.zmenteto.api.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.util.Date

class SurveyStatusHistoryJsonAdapter(
    moshi: Moshi
) : JsonAdapter<SurveyStatusHistory>() {
    /**
     * Indices in this list are what selectName returns, and the when branches in fromJson rely on
     * them, so reordering these strings means renumbering the branches.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("current_status_id",
            "previous_status_id", "updated_at")
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
            "currentStatusId")
    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
            emptySet(), "previousStatusId")
    /**
     * Moshi has no built-in Date adapter, so the Moshi passed in must have one registered or
     * construction fails here.
     */
    private val dateAdapter: JsonAdapter<Date> = moshi.adapter(Date::class.java, emptySet(),
            "updatedAt")

    public override fun toString(): String {
        // Capacity 41 is the exact result length: a 21-character prefix, a 19-character type name
        // and one parenthesis.
        return StringBuilder(41).apply { append("GeneratedJsonAdapter(").append("SurveyStatusHistory").append(')') }.toString()
    }

    public override fun fromJson(reader: JsonReader): SurveyStatusHistory {
        var currentStatusId: Int? = null
        var previousStatusId: Int? = null
        var updatedAt: Date? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // current_status_id was null! Wrap in .nullSafe() to read nullable values.
                    currentStatusId = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("currentStatusId", "current_status_id", reader)
                }
                // An absent key and an explicit null both leave null, so the two cannot be told
                // apart afterwards.
                1 -> {
                    // previous_status_id
                    previousStatusId = nullableIntAdapter.fromJson(reader)
                }
                2 -> {
                    // updated_at was null! Wrap in .nullSafe() to read nullable values.
                    updatedAt = dateAdapter.fromJson(reader) ?: throw Util.unexpectedNull("updatedAt", "updated_at", reader)
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Required values are checked here, after the object ends; {"current_status_id":3} gets
        // through the loop but throws a missingProperty error for updated_at.
        return SurveyStatusHistory(
                currentStatusId = currentStatusId ?: throw Util.missingProperty("currentStatusId", "current_status_id", reader),
                previousStatusId = previousStatusId,
                updatedAt = updatedAt ?: throw Util.missingProperty("updatedAt", "updated_at", reader)
                )
    }

    public override fun toJson(writer: JsonWriter, value: SurveyStatusHistory?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("current_status_id")
        intAdapter.toJson(writer, value.currentStatusId)
        writer.name("previous_status_id")
        // A null previousStatusId is written as JSON null, or the pair is dropped if the writer
        // does not serialize nulls.
        nullableIntAdapter.toJson(writer, value.previousStatusId)
        writer.name("updated_at")
        dateAdapter.toJson(writer, value.updatedAt)
        writer.endObject()
    }
}
