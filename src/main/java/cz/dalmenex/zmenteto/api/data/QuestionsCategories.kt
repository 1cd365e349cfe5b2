/*
 * Holds a category's id, its name and its list of questions, and is Serializable.
 */
package cz.dalmenex.zmenteto.api.data

import com.squareup.moshi.JsonClass
import java.io.Serializable

@JsonClass(generateAdapter = true)
data class QuestionsCategories(
    val id: Int,
    val name: String,
    val questions: List<Question>
) : Serializable
