/*
 * Builds the navigation action from the QR scanner to the office selection screen, carrying the
 * office and counter ids as arguments.
 */
package cz.dalmenex.zmenteto.ui.new_complaint.office_survey

import android.os.Bundle
import androidx.navigation.NavDirections
import cz.dalmenex.zmenteto.R

class QRScannerFragmentDirections private constructor() {
    private data class ActionQRScannerFragmentToOfficeSurveyFragment(
            val officeId: String? = null,
            val counterId: String? = null
    ) : NavDirections {
        /**
         * The keys match those read by OfficeSelectionFragmentArgs.fromBundle, so renaming either
         * side breaks the hand-off. A null id is still written under its key and reads back as
         * null.
         */
        override fun getArguments(): Bundle {
            val result = Bundle()
            result.putString("officeId", this.officeId)
            result.putString("counterId", this.counterId)
            return result
        }

        override fun getActionId(): Int = R.id.action_QRScannerFragment_to_officeSurveyFragment
    }

    companion object {
        fun actionQRScannerFragmentToOfficeSurveyFragment(
                officeId: String? = null,
                counterId: String? = null
        ): NavDirections = ActionQRScannerFragmentToOfficeSurveyFragment(officeId, counterId)
    }
}
