/*
 * Converts Geometry values to and from a JSON object that holds a "coordinates" array of numbers
 * and a "type" string. Reading walks the object's names, turns each into an index through the
 * options table, and passes the value to the matching delegate adapter taken from the supplied
 * Moshi; unknown names are skipped. When the object closes, a field that is still unset raises an
 * error. Writing emits both fields in a fixed order.
 */
package cz.dalmenex.zmenteto.api.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

internal class GeometryJsonAdapter(moshi: Moshi) : JsonAdapter<Geometry>() {
  /**
   * The index order here sets the when-branches in fromJson: 0 is coordinates and 1 is type.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("coordinates",
      "type")

  private val listOfDoubleAdapter: JsonAdapter<List<Double>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, Double::class.javaObjectType),
      emptySet(), "coordinates")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
      emptySet(), "type")

  override fun toString(): String = buildString(30) {
    append("GeneratedJsonAdapter(").append("Geometry").append(')') }

  override fun fromJson(reader: JsonReader): Geometry {
    var coordinates: List<Double>? = null
    var type: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
            // An explicit JSON null fails here at once, while an absent key fails only after the
            // loop, through missingProperty.
            coordinates = listOfDoubleAdapter.fromJson(reader) ?: throw
                Util.unexpectedNull("coordinates", "coordinates", reader)
        }
        1 -> {
            type = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type",
                "type", reader)
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return Geometry(
        coordinates = coordinates ?: throw Util.missingProperty("coordinates", "coordinates",
            reader),
        type = type ?: throw Util.missingProperty("type", "type", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value: Geometry?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("coordinates")
    listOfDoubleAdapter.toJson(writer, value.coordinates)
    writer.name("type")
    stringAdapter.toJson(writer, value.type)
    writer.endObject()
  }
}
