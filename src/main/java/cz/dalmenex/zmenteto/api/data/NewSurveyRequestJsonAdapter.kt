/*
 * Converts NewSurveyRequest to and from JSON with Moshi, handing each property to a typed adapter
 * built once in the constructor. Reading walks the object's names and records in a bitmask which
 * of the four defaulted properties appeared. It then calls the class's synthetic default-argument
 * constructor, so absent properties get their declared defaults. subcategory_id and values have no
 * default and must be present and non-null. Writing emits all six names in a fixed order.
 */
package cz.dalmenex.zmenteto.api.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class NewSurveyRequestJsonAdapter(moshi: Moshi) : JsonAdapter<NewSurveyRequest>() {
    /**
     * The index in this list is what selectName returns, so the order must match the when branches
     * in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("file_ids",
            "form_id", "gdpr_agreement", "number_of_files", "subcategory_id", "values")

    private val nullableListOfIntAdapter: JsonAdapter<List<Int>?> =
            moshi.adapter(Types.newParameterizedType(List::class.java, Int::class.javaObjectType),
            emptySet(), "fileIds")

    /**
     * Shared by formId and subcategoryId.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
            emptySet(), "formId")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
            emptySet(), "gdprAgreement")

    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
            emptySet(), "numberOfFiles")

    private val basicFormAdapter: JsonAdapter<BasicForm> = moshi.adapter(BasicForm::class.java, emptySet(),
            "values")

    /**
     * The reflective constructor is cached here. It is volatile so a lookup made on one thread is
     * visible to others, and a race only repeats the lookup.
     */
    @Volatile
    private var constructorRef: Constructor<NewSurveyRequest>? = null

    override fun toString(): String = buildString(38) {
        append("GeneratedJsonAdapter(").append("NewSurveyRequest").append(')') }

    override fun fromJson(reader: JsonReader): NewSurveyRequest {
        var fileIds: List<Int>? = null
        var formId: Int? = 0
        var gdprAgreement: Boolean? = false
        var numberOfFiles: Int? = null
        var subcategoryId: Int? = null
        var values: BasicForm? = null
        // A set bit means "use the default": bit 1 is fileIds, 2 is formId, 4 is gdprAgreement and
        // 8 is numberOfFiles. Starting at -1 sets them all. The initial values above are ignored
        // for any property whose bit stays set.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // An explicit JSON null still clears the bit, so fileIds becomes null, and an
                    // absent number_of_files then defaults to null rather than 0.
                    fileIds = nullableListOfIntAdapter.fromJson(reader)
                    mask0 = mask0 and 1.inv()
                }
                1 -> {
                    formId = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("formId", "form_id",
                            reader)
                    mask0 = mask0 and 2.inv()
                }
                2 -> {
                    gdprAgreement = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("gdprAgreement",
                            "gdpr_agreement", reader)
                    mask0 = mask0 and 4.inv()
                }
                3 -> {
                    numberOfFiles = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 8.inv()
                }
                4 -> {
                    // Required properties clear no bit, because the constructor has no default for
                    // them; absence is caught after endObject.
                    subcategoryId = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("subcategoryId",
                            "subcategory_id", reader)
                }
                5 -> {
                    values = basicFormAdapter.fromJson(reader) ?: throw Util.unexpectedNull("values", "values",
                            reader)
                }
            }
        }
        reader.endObject()
        // The signature lists the six property types, then the int mask and the marker parameter
        // that Kotlin's default-argument constructor takes.
        val localConstructor: Constructor<NewSurveyRequest> = this.constructorRef ?:
                NewSurveyRequest::class.java.getDeclaredConstructor(List::class.java, Int::class.javaPrimitiveType,
                         Boolean::class.javaPrimitiveType, Int::class.javaObjectType,
                         Int::class.javaPrimitiveType, BasicForm::class.java,Int::class.javaPrimitiveType,
                         Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
        // Example: a body with only subcategory_id and values passes mask -1, giving formId 11,
        // gdprAgreement false, an empty fileIds and numberOfFiles 0. Adding file_ids [3,5] passes
        // mask -2 and yields numberOfFiles 2.
        @Suppress("TYPE_INFERENCE_ONLY_INPUT_TYPES_WARNING")
        return localConstructor.newInstance(
                fileIds,
                formId,
                gdprAgreement,
                numberOfFiles,
                subcategoryId ?: throw Util.missingProperty("subcategoryId", "subcategory_id", reader),
                values ?: throw Util.missingProperty("values", "values", reader),
                mask0,
                null
        )
    }

    /**
     * Every property is written, including those equal to their defaults, so values read back keep
     * what was sent.
     */
    override fun toJson(writer: JsonWriter, value: NewSurveyRequest?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("file_ids")
        nullableListOfIntAdapter.toJson(writer, value.fileIds)
        writer.name("form_id")
        intAdapter.toJson(writer, value.formId)
        writer.name("gdpr_agreement")
        booleanAdapter.toJson(writer, value.gdprAgreement)
        writer.name("number_of_files")
        nullableIntAdapter.toJson(writer, value.numberOfFiles)
        writer.name("subcategory_id")
        intAdapter.toJson(writer, value.subcategoryId)
        writer.name("values")
        basicFormAdapter.toJson(writer, value.values)
        writer.endObject()
    }
}
