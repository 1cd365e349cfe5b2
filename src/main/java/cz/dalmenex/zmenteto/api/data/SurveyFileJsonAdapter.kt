/*
 * Reads and writes SurveyFile as a JSON object of seven keys, using one String adapter for the
 * five text fields and one Int adapter for the two numbers, both taken from the Moshi given at
 * construction. fromJson collects values into nullable locals while scanning keys in any order and
 * skips unknown keys. Only after endObject does it check that every field arrived. Because of
 * that, both a JSON null and a missing key throw an exception naming the Kotlin property and its
 * JSON key. toJson emits the keys in the same order as options.
 */
package cz.dalmenex.zmenteto.api.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class SurveyFileJsonAdapter(
    moshi: Moshi
) : JsonAdapter<SurveyFile>() {
    /**
     * The positions here are the numbers the when in fromJson matches, from 0 for "created_at" to
     * 6 for "updated_at". Reordering this list without the branches would assign values to the
     * wrong fields.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("created_at",
        "file_size", "filename", "link", "mime_type", "sort_order", "updated_at")

    /**
     * Despite its "createdAt" label, this one adapter serves createdAt, filename, link, mimeType
     * and updatedAt.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "createdAt")

    /**
     * Requested for the primitive int type, and used for both fileSize and sortOrder.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
        emptySet(), "fileSize")

    override fun toString(): String = buildString(32) {
        append("GeneratedJsonAdapter(").append("SurveyFile").append(')') }

    override fun fromJson(reader: JsonReader): SurveyFile {
        var createdAt: String? = null
        var fileSize: Int? = null
        var filename: String? = null
        var link: String? = null
        var mimeType: String? = null
        var sortOrder: Int? = null
        var updatedAt: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A JSON null, as in "created_at": null, throws unexpectedNull("createdAt",
                // "created_at") at once rather than at the final check.
                0 -> createdAt = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("createdAt",
                    "created_at", reader)
                // A value that is not a whole number within Int range fails inside the Int adapter
                // before this line assigns anything.
                1 -> fileSize = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("fileSize",
                    "file_size", reader)
                2 -> filename = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("filename",
                    "filename", reader)
                3 -> link = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("link",
                    "link", reader)
                4 -> mimeType = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("mimeType",
                    "mime_type", reader)
                5 -> sortOrder = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("sortOrder",
                    "sort_order", reader)
                6 -> updatedAt = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("updatedAt",
                    "updated_at", reader)
                -1 -> {
                    // Skipping both the name and the value keeps the reader aligned on the next
                    // key.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // If "sort_order" never appeared, sortOrder is still null here and
        // missingProperty("sortOrder", "sort_order") is thrown.
        return SurveyFile(
            createdAt = createdAt ?: throw Util.missingProperty("createdAt", "created_at", reader),
            fileSize = fileSize ?: throw Util.missingProperty("fileSize", "file_size", reader),
            filename = filename ?: throw Util.missingProperty("filename", "filename", reader),
            link = link ?: throw Util.missingProperty("link", "link", reader),
            mimeType = mimeType ?: throw Util.missingProperty("mimeType", "mime_type", reader),
            sortOrder = sortOrder ?: throw Util.missingProperty("sortOrder", "sort_order", reader),
            updatedAt = updatedAt ?: throw Util.missingProperty("updatedAt", "updated_at", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: SurveyFile?) {
        // A caller that may pass null must wrap the adapter with nullSafe(), which handles null
        // before this method runs.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("created_at")
        stringAdapter.toJson(writer, value.createdAt)
        writer.name("file_size")
        intAdapter.toJson(writer, value.fileSize)
        writer.name("filename")
        stringAdapter.toJson(writer, value.filename)
        writer.name("link")
        stringAdapter.toJson(writer, value.link)
        writer.name("mime_type")
        stringAdapter.toJson(writer, value.mimeType)
        writer.name("sort_order")
        intAdapter.toJson(writer, value.sortOrder)
        writer.name("updated_at")
        stringAdapter.toJson(writer, value.updatedAt)
        writer.endObject()
    }
}
