/*
 * Converts OfficeRatingRequest objects to and from JSON objects keyed date, department_id, desk,
 * final_rating, rating_description and ratings_list. fromJson walks the object one key at a time.
 * It matches each name against options, hands the value to that field's delegate adapter, and
 * builds the request only after the object is closed. toJson writes all six keys in a fixed order
 * through the same delegates. The delegates are fetched from the Moshi instance once, in the
 * constructor, and reused on every call.
 */
package cz.dalmenex.zmenteto.api.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.util.Date

class OfficeRatingRequestJsonAdapter(moshi: Moshi) : JsonAdapter<OfficeRatingRequest>() {
    /**
     * selectName returns a name's index in this list, and the branches in fromJson rely on it: 0
     * is date and 5 is ratings_list.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("date", "department_id", "desk",
            "final_rating", "rating_description", "ratings_list")

    private val dateAdapter: JsonAdapter<Date> = moshi.adapter(Date::class.java, emptySet(), "date")
    /**
     * Shared by departmentId and finalRating, the two required Int fields.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType, emptySet(),
            "departmentId")
    /**
     * Shared by desk and ratingDescription, the two fields that may end up null.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(),
            "desk")
    private val listOfOfficeRatingAdapter: JsonAdapter<List<OfficeRating>> =
            moshi.adapter(Types.newParameterizedType(List::class.java, OfficeRating::class.java),
            emptySet(), "ratingsList")

    /**
     * The capacity 41 is exactly the length of the resulting text (21 + 19 + 1 characters), so the
     * builder never has to grow.
     */
    override fun toString(): String = buildString(41) {
        append("GeneratedJsonAdapter(").append("OfficeRatingRequest").append(')') }

    override fun fromJson(reader: JsonReader): OfficeRatingRequest {
        // Each field starts as null, so a null after the loop means its key never appeared; for
        // desk and ratingDescription null is also an accepted final value.
        var date: Date? = null
        var departmentId: Int? = null
        var desk: String? = null
        var finalRating: Int? = null
        var ratingDescription: String? = null
        var ratingsList: List<OfficeRating>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // Unknown names give -1 and are skipped together with their value, so extra keys do
            // not fail parsing; a repeated key overwrites the earlier value.
            when (reader.selectName(options)) {
                0 -> {
                    // An explicit JSON null for a required field fails right here, while a missing
                    // key fails only after the whole object is read.
                    date = dateAdapter.fromJson(reader) ?: throw Util.unexpectedNull("date",
                        "date", reader)
                }
                1 -> {
                    departmentId = intAdapter.fromJson(reader) ?: throw
                    Util.unexpectedNull("departmentId", "department_id", reader)
                }
                2 -> desk = nullableStringAdapter.fromJson(reader)
                3 -> {
                    finalRating = intAdapter.fromJson(reader) ?: throw
                    Util.unexpectedNull("finalRating", "final_rating", reader)
                }
                4 -> ratingDescription = nullableStringAdapter.fromJson(reader)
                5 -> {
                    ratingsList = listOfOfficeRatingAdapter.fromJson(reader) ?: throw
                    Util.unexpectedNull("ratingsList", "ratings_list", reader)
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Required fields still null here were absent; the checks run in argument order, so input
        // {"desk":"A"} throws for date first.
        return OfficeRatingRequest(
                date = date ?: throw Util.missingProperty("date", "date", reader),
                departmentId = departmentId ?: throw Util.missingProperty("departmentId",
                    "department_id", reader),
                desk = desk,
                finalRating = finalRating ?: throw Util.missingProperty("finalRating", "final_rating",
                    reader),
                ratingDescription = ratingDescription,
                ratingsList = ratingsList ?: throw Util.missingProperty("ratingsList",
                    "ratings_list", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: OfficeRatingRequest?) {
        // Null is rejected instead of being written as JSON null; callers who need that behaviour
        // wrap the adapter with nullSafe().
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("date")
        dateAdapter.toJson(writer, value.date)
        writer.name("department_id")
        intAdapter.toJson(writer, value.departmentId)
        writer.name("desk")
        // A null desk goes to the delegate as a JSON null value, and whether the key then appears
        // depends on the writer's serializeNulls setting.
        nullableStringAdapter.toJson(writer, value.desk)
        writer.name("final_rating")
        intAdapter.toJson(writer, value.finalRating)
        writer.name("rating_description")
        nullableStringAdapter.toJson(writer, value.ratingDescription)
        writer.name("ratings_list")
        listOfOfficeRatingAdapter.toJson(writer, value.ratingsList)
        writer.endObject()
    }
}
