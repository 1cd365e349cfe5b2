/*
 * Supplies the argument-free navigation action from the login-offer screen to the send-status
 * screen; the private constructor leaves the companion factory as the only entry point.
 */
package cz.dalmenex.zmenteto.ui.new_complaint.basic_form

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import cz.dalmenex.zmenteto.R

class PidLitackaLoginOfferFragmentDirections private constructor() {
    companion object {
        fun actionPidLitackaLoginOfferFragmentToBasicFormSendStatusFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_pidLitackaLoginOfferFragment_to_basicFormSendStatusFragment)
    }
}
