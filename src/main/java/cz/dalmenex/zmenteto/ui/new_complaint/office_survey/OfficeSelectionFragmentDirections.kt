/*
 * Builds the two argument-less navigation actions that leave the office selection screen: one to
 * the rating questions and one to the QR scanner.
 */
package cz.dalmenex.zmenteto.ui.new_complaint.office_survey

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import cz.dalmenex.zmenteto.R

class OfficeSelectionFragmentDirections private constructor() {
    companion object {
        fun actionOfficeSurveyFragmentToOfficeRatingQuestionsFragment(): NavDirections = ActionOnlyNavDirections(R.id.action_officeSurveyFragment_to_officeRatingQuestionsFragment)

        fun actionOfficeSurveyFragmentToQRScannerFragment(): NavDirections = ActionOnlyNavDirections(R.id.action_officeSurveyFragment_to_QRScannerFragment)
    }
}
