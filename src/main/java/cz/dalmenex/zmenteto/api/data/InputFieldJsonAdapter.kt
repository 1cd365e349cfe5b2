/*
 * Converts InputField values to and from a JSON object with ten named keys. fromJson accepts the
 * keys in any order and resolves each one to an index through the options table. It parses each
 * value with one of four delegate adapters, and fields of the same type share an adapter. Unknown
 * keys are skipped. Five fields must be present and non-null, and the other five fall back to
 * null. toJson writes all ten keys in declaration order.
 */
package cz.dalmenex.zmenteto.api.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class InputFieldJsonAdapter(moshi: Moshi) : JsonAdapter<InputField>() {
  /**
   * Positions 0 to 9 must line up with the when-branches in fromJson, so inserting a name here
   * shifts every later index.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("name",
      "label",
      "type",
      "required",
      "required2",
      "order",
      "size",
      "validationRegex",
      "placeholder",
      "additionalText")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
      emptySet(), "name")

  /**
   * Uses the primitive boolean type and is shared by required and required2; a JSON null for
   * either one throws in fromJson.
   */
  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
      emptySet(), "required")

  /**
   * Uses the object Int type, so order and size can hold a JSON null, which is stored as null just
   * as if the key were absent.
   */
  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "order")

  /**
   * Shared by validationRegex, placeholder and additionalText, each of which accepts null.
   */
  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "validationRegex")

  override fun toString(): String = buildString(32) {
      append("GeneratedJsonAdapter(").append("InputField").append(')') }

  override fun fromJson(reader: JsonReader): InputField {
    var name: String? = null
    var label: String? = null
    var type: String? = null
    var required: Boolean? = null
    var required2: Boolean? = null
    var order: Int? = null
    var size: Int? = null
    var validationRegex: String? = null
    var placeholder: String? = null
    var additionalText: String? = null
    reader.beginObject()
    // A repeated key overwrites its variable each time, so the last value wins: two "order"
    // entries of 1 and then 3 give 3.
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
            name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name",
                "name", reader)
        }
        1 -> {
            label = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("label",
                "label", reader)
        }
        2 -> {
            type = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type",
                "type", reader)
        }
        3 -> {
            required = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("required",
                "required", reader)
        }
        4 -> {
            required2 = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("required2",
                "required2", reader)
        }
        // No null check here, unlike the branches above, so null and a missing key end the same
        // way.
        5 -> order = nullableIntAdapter.fromJson(reader)
        6 -> size = nullableIntAdapter.fromJson(reader)
        7 -> validationRegex = nullableStringAdapter.fromJson(reader)
        8 -> placeholder = nullableStringAdapter.fromJson(reader)
        9 -> additionalText = nullableStringAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Presence is checked only here, after the whole object has been read, so a missing name is
    // reported only once every key has been consumed.
    return InputField(
        name = name ?: throw Util.missingProperty("name", "name", reader),
        label = label ?: throw Util.missingProperty("label", "label", reader),
        type = type ?: throw Util.missingProperty("type", "type", reader),
        required = required ?: throw Util.missingProperty("required", "required", reader),
        required2 = required2 ?: throw Util.missingProperty("required2", "required2",
            reader),
        order = order,
        size = size,
        validationRegex = validationRegex,
        placeholder = placeholder,
        additionalText = additionalText
    )
  }

  override fun toJson(writer: JsonWriter, value: InputField?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    // The nullable fields are passed on as null with their keys still named, and the writer's own
    // settings decide how they appear.
    writer.beginObject()
    writer.name("name")
    stringAdapter.toJson(writer, value.name)
    writer.name("label")
    stringAdapter.toJson(writer, value.label)
    writer.name("type")
    stringAdapter.toJson(writer, value.type)
    writer.name("required")
    booleanAdapter.toJson(writer, value.required)
    writer.name("required2")
    booleanAdapter.toJson(writer, value.required2)
    writer.name("order")
    nullableIntAdapter.toJson(writer, value.order)
    writer.name("size")
    nullableIntAdapter.toJson(writer, value.size)
    writer.name("validationRegex")
    nullableStringAdapter.toJson(writer, value.validationRegex)
    writer.name("placeholder")
    nullableStringAdapter.toJson(writer, value.placeholder)
    writer.name("additionalText")
    nullableStringAdapter.toJson(writer, value.additionalText)
    writer.endObject()
  }
}
