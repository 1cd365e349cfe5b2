/*
 * Gives the survey detail screen's one outgoing navigation step, to its photo gallery. It is an
 * argument-free action identified only by a resource id.
 */
package cz.dalmenex.zmenteto.ui.my_complaints

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import cz.dalmenex.zmenteto.R

class MySurveyDetailFragmentDirections private constructor() {
    companion object {
        fun actionMySurveyDetailFragmentToMySurveyDetailPhotoGalleryFragment(): NavDirections = ActionOnlyNavDirections(R.id.action_mySurveyDetailFragment_to_mySurveyDetailPhotoGalleryFragment)
    }
}
