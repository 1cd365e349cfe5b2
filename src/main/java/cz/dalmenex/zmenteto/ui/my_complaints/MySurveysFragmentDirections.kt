/*
 * Builds the navigation steps leaving the surveys list. One goes to the survey detail screen and
 * carries a survey id; the other goes to the new complaint screen with no arguments. Callers only
 * ever see the NavDirections interface, because the class that carries the id is private.
 */
package cz.dalmenex.zmenteto.ui.my_complaints

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import cz.dalmenex.zmenteto.R

class MySurveysFragmentDirections private constructor() {
    private data class ActionNavigationMySurveysToMySurveyDetailFragment(val surveyId: String) : NavDirections {
        override fun getActionId(): Int = R.id.action_navigation_my_surveys_to_mySurveyDetailFragment

        @Suppress("CAST_NEVER_SUCCEEDS")
        override fun getArguments(): Bundle {
            val result = Bundle()
            // This key must match the one MySurveyDetailFragmentArgs.fromBundle reads, or the
            // detail screen throws when it opens.
            result.putString("surveyId", this.surveyId)
            return result
        }
    }

    companion object {
        fun actionNavigationMySurveysToMySurveyDetailFragment(surveyId: String): NavDirections = ActionNavigationMySurveysToMySurveyDetailFragment(surveyId)

        fun actionNavigationMySurveysToNavigationNewComplaint(): NavDirections = ActionOnlyNavDirections(R.id.action_navigation_my_surveys_to_navigation_new_complaint)
    }
}
