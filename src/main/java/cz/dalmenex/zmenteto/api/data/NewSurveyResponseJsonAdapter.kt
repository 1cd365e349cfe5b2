/*
 * Reads and writes NewSurveyResponse as a JSON object keyed id and reg_num, using a Double adapter
 * and a String adapter. Unknown keys are skipped. Both keys are required: a JSON null or a missing
 * key raises Moshi's data exception. No defaults exist, so the plain constructor is called
 * directly.
 */
package cz.dalmenex.zmenteto.api.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class NewSurveyResponseJsonAdapter(moshi: Moshi) : JsonAdapter<NewSurveyResponse>() {
    /**
     * selectName returns 0 for id and 1 for reg_num, matching the when branches below.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "reg_num")

    private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.javaPrimitiveType, emptySet(), "id")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "regNum")

    override fun toString(): String = buildString(39) {
        append("GeneratedJsonAdapter(").append("NewSurveyResponse").append(')') }

    override fun fromJson(reader: JsonReader): NewSurveyResponse {
        var id: Double? = null
        var regNum: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> id = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
                1 -> regNum = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("regNum", "reg_num", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // The missing-key checks run only after endObject, so a repeated key is not an error; the
        // last value read wins.
        return NewSurveyResponse(
                id = id ?: throw Util.missingProperty("id", "id", reader),
                regNum = regNum ?: throw Util.missingProperty("regNum", "reg_num", reader)
        )
    }

    /**
     * Output order is fixed: id, then reg_num.
     */
    override fun toJson(writer: JsonWriter, value: NewSurveyResponse?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        doubleAdapter.toJson(writer, value.id)
        writer.name("reg_num")
        stringAdapter.toJson(writer, value.regNum)
        writer.endObject()
    }
}
