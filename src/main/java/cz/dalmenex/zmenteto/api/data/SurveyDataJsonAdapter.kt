/*
 * Converts between a JSON object and SurveyData in both directions, handing each field's value to
 * an adapter obtained from the Moshi given at construction. fromJson reads keys in any order into
 * nullable locals and skips keys it doesn't know. It builds SurveyData only after the object
 * closes, so a null or absent field fails with an exception naming both the property and its JSON
 * key. toJson writes the three keys in a fixed order.
 */
package cz.dalmenex.zmenteto.api.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.util.Date

class SurveyDataJsonAdapter(
    moshi: Moshi
) : JsonAdapter<SurveyData>() {
    /**
     * The index of each name here is what the when in fromJson matches on: 0 is "date", 1 is
     * "description" and 2 is "gps".
     */
    private val options: JsonReader.Options = JsonReader.Options.of("date", "description", "gps")

    /**
     * The Moshi passed in must be able to supply a Date adapter; if it cannot, constructing this
     * class fails.
     */
    private val dateAdapter: JsonAdapter<Date> = moshi.adapter(Date::class.java, emptySet(),
        "date")

    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "description")

    private val surveyDataGPSAdapter: JsonAdapter<SurveyDataGPS> =
        moshi.adapter(SurveyDataGPS::class.java, emptySet(), "surveyDataGPS")

    override fun toString(): String = buildString(32) {
        append("GeneratedJsonAdapter(").append("SurveyData").append(')') }

    override fun fromJson(reader: JsonReader): SurveyData {
        var date: Date? = null
        var description: String? = null
        var gps: SurveyDataGPS? = null

        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns -1 for a key outside options, and a repeated key simply
            // overwrites the earlier value.
            when (reader.selectName(options)) {
                0 -> date = dateAdapter.fromJson(reader) ?: throw Util.unexpectedNull("date",
                    "date", reader)
                1 -> description = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("description",
                    "description", reader)
                2 -> gps = surveyDataGPSAdapter.fromJson(reader) ?: throw Util.unexpectedNull("surveyDataGPS",
                    "gps", reader)
                -1 -> {
                    // Both the name and its value must be skipped to leave the reader positioned
                    // at the next key.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Checked only after endObject, so an object with no "gps" key throws
        // missingProperty("surveyDataGPS", "gps").
        return SurveyData(
            date = date ?: throw Util.missingProperty("date", "date", reader),
            description = description ?: throw Util.missingProperty("description", "description", reader),
            surveyDataGPS = gps ?: throw Util.missingProperty("surveyDataGPS", "gps", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: SurveyData?) {
        // A nullable value has to go through nullSafe(), which writes JSON null itself instead of
        // calling here.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("date")
        dateAdapter.toJson(writer, value.date)
        writer.name("description")
        stringAdapter.toJson(writer, value.description)
        writer.name("gps")
        surveyDataGPSAdapter.toJson(writer, value.surveyDataGPS)
        writer.endObject()
    }
}
