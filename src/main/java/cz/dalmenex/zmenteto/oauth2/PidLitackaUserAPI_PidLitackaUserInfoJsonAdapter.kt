/*
 * Converts between JSON objects and PidLitackaUserInfo with Moshi. Reading walks the object's
 * names, keeps the value of email and skips every other name and value. Writing emits an object
 * holding only email.
 */
package cz.dalmenex.zmenteto.oauth2

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class PidLitackaUserAPI_PidLitackaUserInfoJsonAdapter(moshi: Moshi) : JsonAdapter<PidLitackaUserAPI.PidLitackaUserInfo>() {
    private val options: JsonReader.Options = JsonReader.Options.of("email")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "email")

    override fun toString(): String = buildString(58) {
        append("GeneratedJsonAdapter(").append("PidLitackaUserAPI.PidLitackaUserInfo").append(')') }

    override fun fromJson(reader: JsonReader): PidLitackaUserAPI.PidLitackaUserInfo {
        var email: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns the index of the matched name in options, so 0 means email and -1
            // an unknown name.
            when (reader.selectName(options)) {
                // An explicit JSON null for email throws here rather than being kept.
                0 -> email = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("email", "email", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // If the email key never appeared, email is still null here and the read fails with a
        // missing property error.
        return PidLitackaUserAPI.PidLitackaUserInfo(
                email = email ?: throw Util.missingProperty("email", "email", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: PidLitackaUserAPI.PidLitackaUserInfo?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("email")
        stringAdapter.toJson(writer, value.email)
        writer.endObject()
    }
}
