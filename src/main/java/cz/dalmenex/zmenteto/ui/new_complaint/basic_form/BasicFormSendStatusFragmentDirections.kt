/*
 * Supplies the two argument-free navigation actions out of the send status screen, one to a new
 * complaint and one to the user's complaints. The private constructor leaves the companion
 * factories as the only entry point.
 */
package cz.dalmenex.zmenteto.ui.new_complaint.basic_form

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import cz.dalmenex.zmenteto.R

class BasicFormSendStatusFragmentDirections private constructor() {
  companion object {
    fun actionBasicFormSendStatusToNavigationNewComplaint(): NavDirections =
        ActionOnlyNavDirections(R.id.action_basicFormSendStatus_to_navigation_new_complaint)

    fun actionBasicFormSendStatusToNavigationMyComplaints(): NavDirections =
        ActionOnlyNavDirections(R.id.action_basicFormSendStatus_to_navigation_my_complaints)
  }
}
