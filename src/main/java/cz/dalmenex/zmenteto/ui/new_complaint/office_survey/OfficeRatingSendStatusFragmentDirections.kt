/*
 * Provides the single argument-free navigation action from the send status screen to the new
 * complaint destination, built from its action id.
 */
package cz.dalmenex.zmenteto.ui.new_complaint.office_survey

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import cz.dalmenex.zmenteto.R

class OfficeRatingSendStatusFragmentDirections private constructor() {
  companion object {
    fun actionOfficeRationSendStatusFragmentToNavigationNewComplaint(): NavDirections =
        ActionOnlyNavDirections(R.id.action_officeRationSendStatusFragment_to_navigation_new_complaint)
  }
}
