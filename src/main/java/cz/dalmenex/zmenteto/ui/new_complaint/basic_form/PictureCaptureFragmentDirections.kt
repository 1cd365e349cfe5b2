/*
 * Builds NavDirections for the actions that leave the picture capture screen, packing each
 * argument into the Bundle the destination receives. Actions with arguments are private data
 * classes reachable only through the companion's factory functions, which expose them as the
 * NavDirections type, while the argument-less action uses ActionOnlyNavDirections. getArguments is
 * evaluated when navigating, so a type that is neither Parcelable nor Serializable fails there
 * rather than when the directions object is created.
 */
package cz.dalmenex.zmenteto.ui.new_complaint.basic_form

import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import cz.dalmenex.zmenteto.R
import cz.dalmenex.zmenteto.repo.model.InternalCategory
import java.io.Serializable

class PictureCaptureFragmentDirections private constructor() {
  private data class ActionPictureSelectionFragmentToPictureReviewFragment(
    public val uri: Uri
  ) : NavDirections {
    public override fun getActionId(): Int =
        R.id.action_pictureSelectionFragment_to_pictureReviewFragment

    public override fun getArguments(): Bundle
      {
        val result = Bundle()
        // android.net.Uri implements Parcelable, so the first branch applies; the value is stored
        // under the key "uri", which the receiving destination must read under the same name.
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

  private data class ActionPictureCaptureFragmentToCameraPermissionsFragment(
    public val category: InternalCategory
  ) : NavDirections {
    public override fun getActionId(): Int = R.id.action_pictureCaptureFragment_to_cameraPermissionsFragment

    public override fun getArguments(): Bundle
      {
        val result = Bundle()
        // Whichever of Parcelable or Serializable InternalCategory implements decides the Bundle
        // method; the key is "category".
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

  public companion object {
    public fun actionPictureSelectionFragmentToPictureReviewFragment(uri: Uri): NavDirections =
        ActionPictureSelectionFragmentToPictureReviewFragment(uri)

    public fun actionPictureCaptureFragmentToLocationSelectionFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_pictureCaptureFragment_to_locationSelectionFragment)

    public fun actionPictureCaptureFragmentToCameraPermissionsFragment(category:
        InternalCategory): NavDirections =
        ActionPictureCaptureFragmentToCameraPermissionsFragment(category)
  }
}
