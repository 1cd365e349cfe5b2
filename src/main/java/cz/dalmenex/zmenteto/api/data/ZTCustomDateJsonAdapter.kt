/*
 * Moshi adapter that converts Date values to and from JSON strings, and maps null to JSON null in
 * both directions.
 */
package cz.dalmenex.zmenteto.api.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Dates travel as ISO 8601 strings in UTC with milliseconds, e.g. "2026-12-17T12:54:00.000Z".
 */
class ZTCustomDateJsonAdapter : JsonAdapter<Date>() {

    /**
     * A new SimpleDateFormat is built on each call, because that class is not thread-safe. The Z
     * is quoted, so it is matched as a letter and not parsed as a zone; the UTC zone set here
     * decides the time.
     */
    private fun dateFormat() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }

    /**
     * A string that doesn't fit the pattern makes parse throw a ParseException.
     */
    override fun fromJson(reader: JsonReader): Date? =
        if (reader.peek() == JsonReader.Token.NULL) reader.nextNull() else dateFormat().parse(reader.nextString())

    override fun toJson(writer: JsonWriter, value: Date?) {
        if (value == null) writer.nullValue() else writer.value(dateFormat().format(value))
    }
}
