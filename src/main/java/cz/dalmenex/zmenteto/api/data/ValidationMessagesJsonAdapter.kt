/*
 * Converts ValidationMessages to and from a JSON object with four optional string fields: tooLong,
 * required, badFormat and required2. When reading, each name is matched against the prepared
 * options table. Matched values are decoded with one shared nullable String adapter, and unknown
 * names are dropped along with their values. Any field missing from the input stays null. Writing
 * emits all four names in a fixed order through the same adapter.
 */
package cz.dalmenex.zmenteto.api.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class ValidationMessagesJsonAdapter(moshi: Moshi) : JsonAdapter<ValidationMessages>() {
    /**
     * The index order here must match the when branches in fromJson, so position 0 fills tooLong
     * and position 3 fills required2.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("tooLong", "required", "badFormat", "required2")
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter<String?>(String::class.java, emptySet(),
            "tooLong")

    override fun toString(): String = buildString(40) {
        append("GeneratedJsonAdapter(").append("ValidationMessages").append(')')
    }

    override fun fromJson(reader: JsonReader): ValidationMessages {
        var tooLong: String? = null
        var required: String? = null
        var badFormat: String? = null
        var required2: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns -1 for a name outside options. Both the name and its value must
            // then be skipped so the reader stays aligned on the next name.
            when (reader.selectName(this.options)) {
                0 -> tooLong = this.nullableStringAdapter.fromJson(reader)
                1 -> required = this.nullableStringAdapter.fromJson(reader)
                2 -> badFormat = this.nullableStringAdapter.fromJson(reader)
                3 -> required2 = this.nullableStringAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return ValidationMessages(
                tooLong = tooLong,
                required = required,
                badFormat = badFormat,
                required2 = required2
        )
    }

    override fun toJson(writer: JsonWriter, value: ValidationMessages?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("tooLong")
        this.nullableStringAdapter.toJson(writer, value.tooLong)
        writer.name("required")
        this.nullableStringAdapter.toJson(writer, value.required)
        writer.name("badFormat")
        this.nullableStringAdapter.toJson(writer, value.badFormat)
        writer.name("required2")
        this.nullableStringAdapter.toJson(writer, value.required2)
        writer.endObject()
    }
}
