/*
 * Provides factory functions for the two argument-less navigation actions that leave the location
 * selection screen; each wraps an action id in ActionOnlyNavDirections for NavController.navigate.
 */
package cz.dalmenex.zmenteto.ui.new_complaint.basic_form

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import cz.dalmenex.zmenteto.R

class LocationSelectionFragmentDirections private constructor() {
  public companion object {
    public fun actionLocationSelectionFragmentToFormFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_locationSelectionFragment_to_formFragment)

    public fun actionLocationSelectionFragmentToBasicFormFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_locationSelectionFragment_to_basicFormFragment)
  }
}
