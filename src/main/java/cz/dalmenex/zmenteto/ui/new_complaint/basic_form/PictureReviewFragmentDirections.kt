/*
 * Provides the two actions that leave the picture review screen, as argument-free NavDirections.
 * The private constructor leaves the companion functions as the only way to obtain them.
 */
package cz.dalmenex.zmenteto.ui.new_complaint.basic_form

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

import cz.dalmenex.zmenteto.R

class PictureReviewFragmentDirections private constructor() {
    companion object {
        fun actionCaptureAgain(): NavDirections = ActionOnlyNavDirections(R.id.action_capture_again)

        fun actionPictureReviewFragmentToLocationSelectionFragment(): NavDirections = ActionOnlyNavDirections(R.id.action_pictureReviewFragment_to_locationSelectionFragment)
    }
}
