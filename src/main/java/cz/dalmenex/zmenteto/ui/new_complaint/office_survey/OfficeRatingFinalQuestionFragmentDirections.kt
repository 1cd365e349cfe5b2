/*
 * Supplies the argument-free navigation action from the final rating question to the rating
 * send-status screen; the private constructor leaves only the companion factory to create it.
 */
package cz.dalmenex.zmenteto.ui.new_complaint.office_survey

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import cz.dalmenex.zmenteto.R

class OfficeRatingFinalQuestionFragmentDirections private constructor() {
    companion object {
        fun actionOfficeRatingFinalQuestionFragmentToOfficeRationSendStatusFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_officeRatingFinalQuestionFragment_to_officeRationSendStatusFragment)
    }
}
