/*
 * Moves the single required surveyId string for the survey detail screen between a Bundle and a
 * typed value. toBundle stores it under the "surveyId" key, and fromBundle reads that same key
 * back, so the two must keep the key in step.
 */
package cz.dalmenex.zmenteto.ui.my_complaints

import android.os.Bundle
import androidx.navigation.NavArgs

data class MySurveyDetailFragmentArgs(val surveyId: String) : NavArgs {
    @Suppress("CAST_NEVER_SUCCEEDS")
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putString("surveyId", this.surveyId)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): MySurveyDetailFragmentArgs {
            bundle.classLoader = MySurveyDetailFragmentArgs::class.java.classLoader
            val __surveyId : String?
            if (bundle.containsKey("surveyId")) {
                __surveyId = bundle.getString("surveyId")
                if (__surveyId == null) {
                    throw IllegalArgumentException("Argument \"surveyId\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"surveyId\" is missing and does not have an android:defaultValue")
            }
            return MySurveyDetailFragmentArgs(__surveyId)
        }
    }
}
