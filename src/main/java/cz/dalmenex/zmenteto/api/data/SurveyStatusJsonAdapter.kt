/*
 * Maps a SurveyStatus to and from a JSON object with seven snake_case keys, of which only name is
 * required. Delegate adapters are resolved once in the constructor and shared across calls. The
 * single nullable string adapter serves color_hex, description and secondary_color_hex alike. The
 * status_history list hands each element to Moshi's adapter for SurveyStatusHistory. fromJson
 * gathers values in any key order and checks name only after the object closes, while toJson
 * writes all seven keys in a fixed order.
 */
package cz.dalmenex.zmenteto.api.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class SurveyStatusJsonAdapter(
    moshi: Moshi
) : JsonAdapter<SurveyStatus>() {
    /**
     * The branch numbers in fromJson are indices into this list, so color_hex is 0 and
     * status_history is 6; keep the two in step.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("color_hex", "description", "id",
            "ids", "name", "secondary_color_hex", "status_history")
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "colorHex")
    /**
     * javaObjectType requests the boxed Integer adapter, which Moshi makes null-safe, so a JSON
     * null reads as null instead of failing.
     */
    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
            emptySet(), "id")
    /**
     * The list elements are boxed Integers, and the list itself may be null or absent.
     */
    private val nullableListOfIntAdapter: JsonAdapter<List<Int>?> =
            moshi.adapter(Types.newParameterizedType(List::class.java, Int::class.javaObjectType),
            emptySet(), "ids")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "name")
    /**
     * Each element is decoded by Moshi's SurveyStatusHistory adapter, so an exception from any one
     * element aborts this whole read.
     */
    private val nullableListOfSurveyStatusHistoryAdapter:
            JsonAdapter<List<SurveyStatusHistory>?> =
            moshi.adapter(Types.newParameterizedType(List::class.java, SurveyStatusHistory::class.java),
            emptySet(), "surveyStatusHistory")

    public override fun toString(): String {
        // Capacity 34 is the exact result length: a 21-character prefix, a 12-character type name
        // and one parenthesis.
        return StringBuilder(34).apply { append("GeneratedJsonAdapter(").append("SurveyStatus").append(')') }.toString()
    }

    public override fun fromJson(reader: JsonReader): SurveyStatus {
        var colorHex: String? = null
        var description: String? = null
        var id: Int? = null
        var ids: List<Int>? = null
        var name: String? = null
        var secondaryColorHex: String? = null
        var surveyStatusHistory: List<SurveyStatusHistory>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // Unmatched keys yield -1, and a repeated key overwrites the earlier value, so the
            // last occurrence wins.
            when (reader.selectName(options)) {
                0 -> {
                    // color_hex
                    colorHex = nullableStringAdapter.fromJson(reader)
                }
                1 -> {
                    // description
                    description = nullableStringAdapter.fromJson(reader)
                }
                2 -> {
                    // id
                    id = nullableIntAdapter.fromJson(reader)
                }
                3 -> {
                    // ids
                    ids = nullableListOfIntAdapter.fromJson(reader)
                }
                // An explicit null fails here at once, while an absent name fails only after
                // endObject.
                4 -> {
                    // name was null! Wrap in .nullSafe() to read nullable values.
                    name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name",
                            "name", reader)
                }
                5 -> {
                    // secondary_color_hex
                    secondaryColorHex = nullableStringAdapter.fromJson(reader)
                }
                6 -> {
                    // status_history
                    surveyStatusHistory = nullableListOfSurveyStatusHistoryAdapter.fromJson(reader)
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // For example, {"name":"Open","extra":true} skips extra and yields a SurveyStatus named
        // Open with every other field null.
        return SurveyStatus(
                colorHex = colorHex,
                description = description,
                id = id,
                ids = ids,
                name = name ?: throw Util.missingProperty("name", "name", reader),
                secondaryColorHex = secondaryColorHex,
                surveyStatusHistory = surveyStatusHistory
                )
    }

    public override fun toJson(writer: JsonWriter, value: SurveyStatus?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("color_hex")
        nullableStringAdapter.toJson(writer, value.colorHex)
        writer.name("description")
        nullableStringAdapter.toJson(writer, value.description)
        writer.name("id")
        nullableIntAdapter.toJson(writer, value.id)
        writer.name("ids")
        nullableListOfIntAdapter.toJson(writer, value.ids)
        writer.name("name")
        stringAdapter.toJson(writer, value.name)
        writer.name("secondary_color_hex")
        nullableStringAdapter.toJson(writer, value.secondaryColorHex)
        writer.name("status_history")
        // Null optional fields become JSON null, or are omitted if the writer does not serialize
        // nulls.
        nullableListOfSurveyStatusHistoryAdapter.toJson(writer, value.surveyStatusHistory)
        writer.endObject()
    }
}
