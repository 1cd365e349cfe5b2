/*
 * Offers the user a choice between logging in through an AppAuth authorization flow and sending
 * the survey anonymously. The login button launches the authorization activity with the session
 * view model's request, and the result comes back in onActivityResult. There the code exchange
 * runs in a coroutine, and on success the survey is sent and the user moves to the send-status
 * screen. The anonymous button sends the survey and navigates at once, without checking what
 * sendSurvey returns.
 */
package cz.dalmenex.zmenteto.ui.new_complaint.basic_form

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.navigation.findNavController
import com.google.android.material.snackbar.Snackbar
import cz.dalmenex.zmenteto.R
import cz.dalmenex.zmenteto.common.Keys
import cz.dalmenex.zmenteto.ui.GradientTextAppButton
import cz.dalmenex.zmenteto.ui.UserSessionViewModel
import kotlinx.coroutines.launch
import net.openid.appauth.AuthorizationService
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class PidLitackaLoginOfferFragment : BaseBasicFormFragment() {

    override val layoutId = R.layout.fragment_litacka_login_offer


    /**
     * Scoped to the activity through sharedViewModel, so the auth request and session state are
     * the same instances that other fragments of that activity see.
     */
    val userSessionViewModel: UserSessionViewModel by sharedViewModel()
    val authService: AuthorizationService by inject()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<GradientTextAppButton>(R.id.login).setOnClickListener {
            loginUser()
        }
        requireView().findViewById<GradientTextAppButton>(R.id.anonymous).setOnClickListener {
            viewModel.sendSurvey()
            val action = PidLitackaLoginOfferFragmentDirections.actionPidLitackaLoginOfferFragmentToBasicFormSendStatusFragment()
            it.findNavController().navigate(action)
        }
    }

    fun loginUser() {
        val authRequest = userSessionViewModel.authRequest
        // Request code Keys.OAUTH_REQ_RESULT has to match the check in onActivityResult, where the
        // authorization activity's result comes back.
        startActivityForResult(authService.getAuthorizationRequestIntent(authRequest), Keys.OAUTH_REQ_RESULT)
    }

    /**
     * Only results carrying the login request code are handled; any other request code is ignored
     * here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if(requestCode == Keys.OAUTH_REQ_RESULT) {
            lifecycleScope.launch {
                val codeExchanged = userSessionViewModel.processNewUserAuthorization(data!!)
                // A failed exchange shows a long Snackbar on the activity's content view and does
                // not navigate, so the user stays here and can retry or choose the anonymous path.
                if(!codeExchanged) {
                    activity?.findViewById<View>(android.R.id.content)?.let {
                        Snackbar.make(it, getString(R.string.litacka_login_failed), Snackbar.LENGTH_LONG).show()
                    }
                } else {
                    // Navigation happens only when sendSurvey reports success; the view may be
                    // null if it was destroyed before the coroutine resumed, and then navigation
                    // is skipped.
                    if(viewModel.sendSurvey()) {
                        val action = PidLitackaLoginOfferFragmentDirections.actionPidLitackaLoginOfferFragmentToBasicFormSendStatusFragment()
                        view?.findNavController()?.navigate(action)
                    }
                }
            }
        }
    }
}
