/*
 * Provides the single navigation action from the questions pager to the final question screen, as
 * an argument-free NavDirections built from its action id.
 */
package cz.dalmenex.zmenteto.ui.new_complaint.office_survey

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import cz.dalmenex.zmenteto.R

class OfficeRatingQuestionsPagesFragmentDirections private constructor() {
  companion object {
    fun actionOfficeRatingQuestionsFragmentToOfficeRatingFinalQuestionFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_officeRatingQuestionsFragment_to_officeRatingFinalQuestionFragment)
  }
}
