/*
 * Builds the NavDirections objects for each navigation action that leaves the basic form screen.
 * Because the constructor is private, callers go through the companion factories. Four of the
 * actions carry no arguments and wrap just their action id in ActionOnlyNavDirections. The picture
 * preview action carries a Uri, which is packed into a Bundle only when the navigation controller
 * asks for its arguments.
 */
package cz.dalmenex.zmenteto.ui.new_complaint.basic_form

import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import cz.dalmenex.zmenteto.R
import java.io.Serializable

class BasicFormFragmentDirections private constructor() {
  /**
   * Private data class, so equality follows the uri value and callers see only the NavDirections
   * interface.
   */
  private data class ActionBasicFormFragmentToPictureBigPreviewFragment(
    val uri: Uri
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_basicFormFragment_to_pictureBigPreviewFragment

    /**
     * A new Bundle is built on each call, holding the single entry "uri" that the preview
     * destination must read back under the same key.
     */
    override fun getArguments(): Bundle {
      val result = Bundle()
      // The storage method is chosen at runtime by type: android.net.Uri implements Parcelable, so
      // it is stored with putParcelable.
      if (Parcelable::class.java.isAssignableFrom(Uri::class.java)) {
        result.putParcelable("uri", this.uri as Parcelable)
      } else if (Serializable::class.java.isAssignableFrom(Uri::class.java)) {
        result.putSerializable("uri", this.uri as Serializable)
      } else {
        throw UnsupportedOperationException(Uri::class.java.name +
            " must implement Parcelable or Serializable or must be an Enum.")
      }
      return result
    }
  }

  companion object {
    fun actionBasicFormFragmentToPictureCaptureFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_basicFormFragment_to_pictureCaptureFragment)

    fun actionBasicFormFragmentToLocationSelectionFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_basicFormFragment_to_locationSelectionFragment)

    fun actionBasicFormFragmentToBasicFormSendStatusFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_basicFormFragment_to_basicFormSendStatusFragment)

    fun actionBasicFormFragmentToPidLitackaLoginOfferFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_basicFormFragment_to_pidLitackaLoginOfferFragment)

    fun actionBasicFormFragmentToPictureBigPreviewFragment(uri: Uri): NavDirections =
        ActionBasicFormFragmentToPictureBigPreviewFragment(uri)
  }
}
