/*
 * Converts a Survey to and from a JSON object with Moshi, handing each field's value to an adapter
 * obtained once from the Moshi instance and shared by both directions. fromJson matches keys in
 * any order against a fixed name list and keeps each value in a local. It builds the Survey after
 * the object closes, and fails if a required field is null or absent. toJson writes all nine keys
 * in a fixed order. preview_link is the only field allowed to be null or missing.
 */
package cz.dalmenex.zmenteto.api.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.util.Date

class SurveyJsonAdapter(moshi: Moshi) : JsonAdapter<Survey>() {

    /**
     * The order here must match the when branches in fromJson: selectName returns the position of
     * the matched name, so "status" gives 5, and any name not listed gives -1.
     */
    private val options = JsonReader.Options.of(
        "category",
        "created_at",
        "data",
        "id",
        "reg_num",
        "status",
        "subcategory",
        "updated_at",
        "preview_link"
    )

    /**
     * Shared by the category and subcategory fields.
     */
    private val surveyCategoryAdapter = moshi.adapter<SurveyCategory>(
        SurveyCategory::class.java,
        emptySet(),
        "category"
    )

    /**
     * Shared by created_at and updated_at.
     */
    private val dateAdapter = moshi.adapter<Date>(
        Date::class.java,
        emptySet(),
        "createdAt"
    )

    private val surveyDataAdapter = moshi.adapter<SurveyData>(
        SurveyData::class.java,
        emptySet(),
        "surveyData"
    )

    /**
     * Shared by id and reg_num; fromJson rejects a null result from it for either key.
     */
    private val stringAdapter = moshi.adapter<String>(
        String::class.java,
        emptySet(),
        "id"
    )

    private val surveyStatusAdapter = moshi.adapter<SurveyStatus>(
        SurveyStatus::class.java,
        emptySet(),
        "status"
    )

    /**
     * Same String type as stringAdapter, but fromJson stores its result without a null check, so
     * preview_link may be JSON null.
     */
    private val nullableStringAdapter = moshi.adapter<String?>(
        String::class.java,
        emptySet(),
        "previewLink"
    )

    /**
     * Locals start as null, so a value still null after the loop means its key never appeared. If
     * a key repeats, the later value overwrites the earlier one.
     */
    override fun fromJson(reader: JsonReader): Survey {
        var category: SurveyCategory? = null
        var createdAt: Date? = null
        var surveyData: SurveyData? = null
        var id: String? = null
        var regNum: String? = null
        var status: SurveyStatus? = null
        var subcategory: SurveyCategory? = null
        var updatedAt: Date? = null
        var previewLink: String? = null
        reader.run {
            beginObject()
            while (hasNext()) {
                when (selectName(options)) {
                    // A key that is present but holds null fails at once, and the error gives both
                    // the Kotlin property name and the JSON key.
                    0 -> category = surveyCategoryAdapter.fromJson(this)
                        ?: throw Util.unexpectedNull(
                            "category",
                            "category",
                            this
                        )
                    1 -> createdAt = dateAdapter.fromJson(this)
                        ?: throw Util.unexpectedNull(
                            "createdAt",
                            "created_at",
                            this
                        )
                    2 -> surveyData = surveyDataAdapter.fromJson(this)
                        ?: throw Util.unexpectedNull(
                            "surveyData",
                            "data",
                            this
                        )
                    3 -> id = stringAdapter.fromJson(this)
                        ?: throw Util.unexpectedNull(
                            "id",
                            "id",
                            this
                        )
                    4 -> regNum = stringAdapter.fromJson(this)
                        ?: throw Util.unexpectedNull(
                            "regNum",
                            "reg_num",
                            this
                        )
                    5 -> status = surveyStatusAdapter.fromJson(this)
                        ?: throw Util.unexpectedNull(
                            "status",
                            "status",
                            this
                        )
                    6 -> subcategory = surveyCategoryAdapter.fromJson(this)
                        ?: throw Util.unexpectedNull(
                            "subcategory",
                            "subcategory",
                            this
                        )
                    7 -> updatedAt = dateAdapter.fromJson(this)
                        ?: throw Util.unexpectedNull(
                            "updatedAt",
                            "updated_at",
                            this
                        )
                    // With no null check, a JSON null and an absent key both leave previewLink
                    // null.
                    8 -> previewLink = nullableStringAdapter.fromJson(this)
                    -1 -> {
                        // Unknown name, skip it.
                        skipName()
                        // skipValue discards the whole value, nested objects or arrays included,
                        // so reading resumes at the next key.
                        skipValue()
                    }
                }
            }
            endObject()
        }
        // Required fields are checked only here, after the whole object has been consumed; the
        // first absent one in argument order is the one reported.
        return Survey(
            category = category ?: throw Util.missingProperty(
                "category",
                "category",
                reader
            ),
            createdAt = createdAt ?: throw Util.missingProperty(
                "createdAt",
                "created_at",
                reader
            ),
            surveyData = surveyData ?: throw Util.missingProperty(
                "surveyData", "data", reader
            ),
            id = id ?: throw Util.missingProperty(
                "id",
                "id",
                reader
            ),
            regNum = regNum ?: throw Util.missingProperty(
                "regNum", "reg_num", reader
            ),
            status = status ?: throw Util.missingProperty(
                "status",
                "status",
                reader
            ),
            subcategory = subcategory ?: throw Util.missingProperty(
                "subcategory",
                "subcategory",
                reader
            ),
            updatedAt = updatedAt ?: throw Util.missingProperty(
                "updatedAt",
                "updated_at",
                reader
            ),
            previewLink = previewLink
        )
    }

    override fun toJson(writer: JsonWriter, value: Survey?) {
        if (value == null) {
            // A null Survey is refused rather than written as JSON null, so callers that need
            // nulls must wrap this adapter with nullSafe.
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.run {
            beginObject()
            // Keys use the same snake_case names as options, so output from this method read back
            // through fromJson fills the same fields.
            name("category")
            surveyCategoryAdapter.toJson(writer, value.category)
            name("created_at")
            dateAdapter.toJson(writer, value.createdAt)
            name("data")
            surveyDataAdapter.toJson(writer, value.surveyData)
            name("id")
            stringAdapter.toJson(writer, value.id)
            name("reg_num")
            stringAdapter.toJson(writer, value.regNum)
            name("status")
            surveyStatusAdapter.toJson(writer, value.status)
            name("subcategory")
            surveyCategoryAdapter.toJson(writer, value.subcategory)
            name("updated_at")
            dateAdapter.toJson(writer, value.updatedAt)
            // The preview_link name is written even when previewLink is null, so the nullable
            // adapter decides what value follows it.
            name("preview_link")
            nullableStringAdapter.toJson(writer, value.previewLink)
            endObject()
        }
    }

    override fun toString() = "GeneratedJsonAdapter(Survey)"
}
