/*
 * Builds NavDirections for the two actions that leave the new-complaint screen. Public companion
 * factories return private data classes, so callers only see NavDirections. Each class reports its
 * action id and packs its arguments into a Bundle under fixed string keys when navigation asks for
 * them.
 */
package cz.dalmenex.zmenteto.ui.new_complaint

import android.os.Bundle
import android.os.Parcelable

import androidx.navigation.NavDirections

import cz.dalmenex.zmenteto.R
import cz.dalmenex.zmenteto.repo.model.InternalCategory

import java.io.Serializable

class NewComplaintFragmentDirections private constructor() {
  companion object {
    fun actionNavigationNewComplaintToPictureSelectionFragment(category: InternalCategory):
        NavDirections =
        ActionNavigationNewComplaintToPictureSelectionFragment(category)

    /**
     * Both ids default to null, so callers may omit either one.
     */
    fun actionNavigationNewComplaintToOfficeSurveyFragment(officeId: String? = null, counterId:
        String? = null): NavDirections = ActionNavigationNewComplaintToOfficeSurveyFragment(officeId,
        counterId)
  }

  private data class ActionNavigationNewComplaintToPictureSelectionFragment(
    val category: InternalCategory
  ) : NavDirections {
    override fun getActionId(): Int =
        R.id.action_navigation_new_complaint_to_pictureSelectionFragment

    override fun getArguments(): Bundle {
      val result = Bundle()
      // The check is made on the class, not on the instance, so every call takes the same branch.
      // Parcelable is tried before Serializable. A Kotlin enum is Serializable through
      // java.lang.Enum, so an enum that is not also Parcelable is stored with putSerializable.
      if (Parcelable::class.java.isAssignableFrom(InternalCategory::class.java)) {
        result.putParcelable("category", this.category as Parcelable)
      } else if (Serializable::class.java.isAssignableFrom(InternalCategory::class.java)) {
        result.putSerializable("category", this.category as Serializable)
      } else {
        throw UnsupportedOperationException(InternalCategory::class.java.name +
            " must implement Parcelable or Serializable or must be an Enum.")
      }
      return result
    }
  }

  private data class ActionNavigationNewComplaintToOfficeSurveyFragment(
    val officeId: String? = null,
    val counterId: String? = null
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_navigation_new_complaint_to_officeSurveyFragment

    override fun getArguments(): Bundle {
      val result = Bundle()
      // A null id is still written under its key, so both keys are present in every Bundle.
      result.putString("officeId", this.officeId)
      result.putString("counterId", this.counterId)
      return result
    }
  }
}
