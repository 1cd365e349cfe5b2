/*
 * Shows the outcome of sending the basic complaint form by observing viewModel.formSendingStatus
 * and revealing the layout Group that matches the current ResultWrapper state. The three retry
 * buttons call sendSurvey again, which feeds a new status back into the same observer. Two buttons
 * navigate on, either to a new complaint or to the user's complaints. The login button starts an
 * AppAuth flow from the shared UserSessionViewModel. onActivityResult then verifies the returned
 * intent and either resends the form or shows a Snackbar.
 */
package cz.dalmenex.zmenteto.ui.new_complaint.basic_form

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.lifecycleScope
import androidx.navigation.findNavController
import com.google.android.material.snackbar.Snackbar
import cz.dalmenex.zmenteto.Conf
import cz.dalmenex.zmenteto.R
import cz.dalmenex.zmenteto.common.Keys
import cz.dalmenex.zmenteto.common.hide
import cz.dalmenex.zmenteto.repo.safe_api.ResultWrapper
import cz.dalmenex.zmenteto.ui.GradientTextAppButton
import cz.dalmenex.zmenteto.ui.UserSessionViewModel
import kotlinx.coroutines.launch
import net.openid.appauth.AuthorizationService
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class BasicFormSendStatusFragment : BaseBasicFormFragment() {
    override val layoutId = R.layout.fragment_basic_form_send_status
    /**
     * Shared with the activity's other fragments, so the auth request and the verified session
     * come from one common instance.
     */
    val userSessionViewModel: UserSessionViewModel by sharedViewModel()
    val authService: AuthorizationService by inject()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewModel.formSendingStatus.observe(viewLifecycleOwner) {

            // Rebuilt on each emission from the current view, listing all six state groups so that
            // switchUiStates receives the full set together with the chosen group.
            fun getLayouts() = listOf(
                requireView().findViewById<Group>(R.id.loading),
                requireView().findViewById<Group>(R.id.success),
                requireView().findViewById<Group>(R.id.networkError),
                requireView().findViewById<Group>(R.id.httpError),
                requireView().findViewById<Group>(R.id.unauthorized),
                requireView().findViewById<Group>(R.id.genericError),
            )

            when (it) {
                ResultWrapper.Loading -> requireView().findViewById<Group>(R.id.loading).switchUiStates(getLayouts())
                is ResultWrapper.Success -> requireView().findViewById<Group>(R.id.success).switchUiStates(getLayouts())
                ResultWrapper.NetworkError -> requireView().findViewById<Group>(R.id.networkError).switchUiStates(
                    getLayouts()
                )
                is ResultWrapper.HttpError -> {
                    requireView().findViewById<Group>(R.id.httpError).switchUiStates(getLayouts())
                    // Only when Conf.DEV is set, the HTTP status code is shown. A null code leaves
                    // the text empty.
                    if (Conf.DEV) requireView().findViewById<TextView>(R.id.httpErrorDesc).text =
                        it.code?.toString() ?: ""
                }
                ResultWrapper.Unauthorized -> {
                    requireView().findViewById<Group>(R.id.unauthorized).switchUiStates(getLayouts())
                    //TODO: maybe open litacka login page to renew auth?
                    // Maybe in this same page via redirection etc...
                    // Maybe just use pre-vytvoreno ... dont do anything else
                }
                is ResultWrapper.GenericError -> {
                    requireView().findViewById<Group>(R.id.genericError).switchUiStates(getLayouts())
                    // Only when Conf.DEV is set, the raw error body is shown under the generic
                    // error group.
                    if (Conf.DEV)   requireView().findViewById<TextView>(R.id.genericErrorDesc).text =
                        it.errorBody
                }
                // A null status shows none of the six groups.
                null -> getLayouts().forEach { it.hide() }
            }
        }

        // One listener is shared by the three error states that offer a retry. The unauthorized
        // state offers the login button instead.
        val tryAgainListener = View.OnClickListener { viewModel.sendSurvey() }

        listOf(
            requireView().findViewById<GradientTextAppButton>(R.id.networkErrorTryAgain),
            requireView().findViewById<GradientTextAppButton>(R.id.httpErrorTryAgain),
            requireView().findViewById<GradientTextAppButton>(R.id.genericErrorTryAgain),
        ).forEach { it.setOnClickListener(tryAgainListener) }

        requireView().findViewById<GradientTextAppButton>(R.id.add_yet_another_complaint).setOnClickListener {
            it.findNavController().navigate(
                BasicFormSendStatusFragmentDirections.actionBasicFormSendStatusToNavigationNewComplaint()
            )
        }

        requireView().findViewById<GradientTextAppButton>(R.id.my_complaints).setOnClickListener {
            it.findNavController().navigate(
                BasicFormSendStatusFragmentDirections.actionBasicFormSendStatusToNavigationMyComplaints()
            )
        }

        // Login restarts authentication and, as handled in onActivityResult, resends the survey
        // once the user is verified.
        requireView().findViewById<GradientTextAppButton>(R.id.login).setOnClickListener {
            loginUser()
        }
    }

    /**
     * Starts the AppAuth authorization flow from the shared session's request; the result comes
     * back to onActivityResult under request code Keys.OAUTH_REQ_RESULT.
     */
    fun loginUser() {
        val authRequest = userSessionViewModel.authRequest
        val intent = authService.getAuthorizationRequestIntent(authRequest)
        startActivityForResult(intent, Keys.OAUTH_REQ_RESULT)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only the OAuth request code is handled here. Every other code goes to the superclass.
        if (requestCode == Keys.OAUTH_REQ_RESULT) {
            // verifyUser is called inside lifecycleScope, so the coroutine is cancelled if the
            // fragment is destroyed before verification ends. resultCode is not checked, so the
            // outcome depends only on verifyUser.
            lifecycleScope.launch {
                val userAuthed = userSessionViewModel.verifyUser(data!!)

                if (!userAuthed) {
                    // The Snackbar is attached to the activity's content view. If the fragment is
                    // no longer attached, activity is null and no message is shown.
                    activity?.findViewById<View>(android.R.id.content)?.let {
                        Snackbar.make(it, getString(R.string.litacka_login_failed), Snackbar.LENGTH_LONG).show()
                    }
                } else {
                    // Resending after a successful login moves the status through the observer
                    // again, replacing the unauthorized group with the new result.
                    viewModel.sendSurvey()
                }
            }
        } else super.onActivityResult(requestCode, resultCode, data)

    }
}
