/*
 * Converts CategoryContainer to and from JSON with Moshi, using the keys status, categories and
 * validationMessages, all of them required and non-null. The adapters for the string, the
 * SurveyCategory list and the string map are resolved once in the constructor. fromJson fills
 * local variables and builds the object only after the whole JSON object has been read.
 */
package cz.dalmenex.zmenteto.api.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

import kotlin.collections.emptySet

class CategoryContainerJsonAdapter(
	moshi: Moshi
) : JsonAdapter<CategoryContainer>() {
	private val options: JsonReader.Options = JsonReader.Options.of("status",
			"categories",
			"validationMessages")

	private val stringAdapter: JsonAdapter<String> =
			moshi.adapter(String::class.java, emptySet(), "status")

	/**
	 * The parameterized type keeps the element type, so each list item is decoded by the adapter
	 * for SurveyCategory.
	 */
	private val listOfSurveyCategoryAdapter: JsonAdapter<List<SurveyCategory>> =
			moshi.adapter(Types.newParameterizedType(List::class.java, SurveyCategory::class.java),
			emptySet(), "categories")

	/**
	 * An empty JSON object decodes to an empty map, which passes the non-null checks in fromJson.
	 */
	private val mapOfStringStringAdapter: JsonAdapter<Map<String, String>> =
			moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java,
			String::class.java), emptySet(), "validationMessages")

	/**
	 * The capacity of 39 is the exact length of the text: 21 + 17 + 1 characters.
	 */
	override fun toString(): String = buildString(39) {
		append("GeneratedJsonAdapter(").append("CategoryContainer").append(')')
	}

	override fun fromJson(reader: JsonReader): CategoryContainer {
		var status: String? = null
		var categories: List<SurveyCategory>? = null
		var validationMessages: Map<String, String>? = null
		reader.beginObject()
		while (reader.hasNext()) {
			// An index of -1 means an unknown key. The key is skipped together with its value, so
			// extra keys in the input do not stop decoding.
			when (reader.selectName(options)) {
				0 -> status = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("status",
						"status", reader)
				1 -> categories = listOfSurveyCategoryAdapter.fromJson(reader) ?: throw Util.unexpectedNull("categories",
						"categories", reader)
				2 -> validationMessages = mapOfStringStringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("validationMessages",
						"validationMessages", reader)
				-1 -> {
					// Unknown name, skip it.
					reader.skipName()
					reader.skipValue()
				}
			}
		}
		reader.endObject()
		// An absent key throws missingProperty here. A key that is present but null has already
		// thrown unexpectedNull in the loop, so either error names the field.
		return CategoryContainer(
			status = status ?: throw Util.missingProperty("status", "status", reader),
			categories = categories ?: throw Util.missingProperty("categories", "categories", reader),
			validationMessages = validationMessages ?: throw Util.missingProperty("validationMessages",
				"validationMessages", reader)
		)
	}

	/**
	 * Writes the keys in a fixed order. To write a null CategoryContainer, wrap this adapter with
	 * nullSafe.
	 */
	override fun toJson(writer: JsonWriter, value: CategoryContainer?) {
		if (value == null) {
			throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
		}
		writer.beginObject()
		writer.name("status")
		stringAdapter.toJson(writer, value.status)
		writer.name("categories")
		listOfSurveyCategoryAdapter.toJson(writer, value.categories)
		writer.name("validationMessages")
		mapOfStringStringAdapter.toJson(writer, value.validationMessages)
		writer.endObject()
	}
}
