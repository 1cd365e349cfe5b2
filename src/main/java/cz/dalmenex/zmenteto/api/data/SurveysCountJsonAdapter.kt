/*
 * Reads and writes SurveysCount as a JSON object holding three integer counters, all required and
 * non-null. One int adapter, resolved from Moshi at construction, serves all three keys. fromJson
 * fills local variables in any key order and skips unknown keys. It raises a Moshi data error if a
 * key held null or never appeared. toJson emits the three keys in a fixed order.
 */
package cz.dalmenex.zmenteto.api.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class SurveysCountJsonAdapter(
    moshi: Moshi
) : JsonAdapter<SurveysCount>() {
    /**
     * Indices 0 to 2 here match the when branches in fromJson, so both must change together.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("chat_answered_surveys",
            "chat_surveys", "surveys")
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
            "chatAnsweredSurveys")

    public override fun toString(): String {
        // 34 is the exact result length: a 21-character prefix, a 12-character type name and one
        // parenthesis.
        return StringBuilder(34).apply { append("GeneratedJsonAdapter(").append("SurveysCount").append(')') }.toString()
    }

    public override fun fromJson(reader: JsonReader): SurveysCount {
        var chatAnsweredSurveys: Int? = null
        var chatSurveys: Int? = null
        var surveys: Int? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A null value fails here immediately, whereas a missing key is caught only after
                // endObject; a repeated key keeps its last value.
                0 -> {
                    // chat_answered_surveys was null! Wrap in .nullSafe() to read nullable values.
                    chatAnsweredSurveys = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("chatAnsweredSurveys", "chat_answered_surveys", reader)
                }
                1 -> {
                    // chat_surveys was null! Wrap in .nullSafe() to read nullable values.
                    chatSurveys = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("chatSurveys", "chat_surveys", reader)
                }
                2 -> {
                    // surveys was null! Wrap in .nullSafe() to read nullable values.
                    surveys = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("surveys", "surveys", reader)
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Skipping the value as well leaves the reader positioned at the next name
                    // instead of mid-value.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // For example, {"chat_surveys":2,"surveys":5} completes the loop but throws
        // missingProperty for chatAnsweredSurveys, the first argument evaluated.
        return SurveysCount(
                chatAnsweredSurveys = chatAnsweredSurveys ?: throw Util.missingProperty("chatAnsweredSurveys", "chat_answered_surveys", reader),
                chatSurveys = chatSurveys ?: throw Util.missingProperty("chatSurveys", "chat_surveys", reader),
                surveys = surveys ?: throw Util.missingProperty("surveys", "surveys", reader)
                )
    }

    public override fun toJson(writer: JsonWriter, value: SurveysCount?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("chat_answered_surveys")
        intAdapter.toJson(writer, value.chatAnsweredSurveys)
        writer.name("chat_surveys")
        intAdapter.toJson(writer, value.chatSurveys)
        writer.name("surveys")
        intAdapter.toJson(writer, value.surveys)
        writer.endObject()
    }
}
