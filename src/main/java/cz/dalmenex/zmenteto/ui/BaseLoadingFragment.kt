/*
 * Base class for screens that load data through a LoadingRetryViewModel. After the view is
 * created, it collects five Groups: success, networkError, httpError, loading and genericError.
 * Each loadingState emission then shows the one group that matches it. Loading restarts through
 * retry() on each resume, from the three try-again buttons, and after a successful OAuth login.
 * loginUser starts the authorization intent under Keys.OAUTH_REQ_RESULT, and onActivityResult
 * passes the result to the shared UserSessionViewModel. Subclass layouts must contain all these
 * ids and buttons, because the lookups are not null-checked.
 */
package cz.dalmenex.zmenteto.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.lifecycleScope
import com.google.android.material.snackbar.Snackbar
import cz.dalmenex.zmenteto.Conf
import cz.dalmenex.zmenteto.R
import cz.dalmenex.zmenteto.common.Keys
import cz.dalmenex.zmenteto.common.LoadingRetryViewModel
import cz.dalmenex.zmenteto.repo.safe_api.ResultWrapper
import kotlinx.coroutines.launch
import net.openid.appauth.AuthorizationService
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

abstract class BaseLoadingFragment : BaseFragment() {
    abstract val viewModel: LoadingRetryViewModel
    /**
     * sharedViewModel scopes to the activity, so every fragment in it sees the same session
     * instance.
     */
    val userSessionViewModel: UserSessionViewModel by sharedViewModel()
    val authService: AuthorizationService by inject()

    /**
     * Reloads each time the fragment resumes, so the data is refreshed when the user returns to
     * the screen.
     */
    override fun onResume() {
        super.onResume()
        viewModel.retry()
    }

    /**
     * Assigned in onViewCreated; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var uiStates: List<View>

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        uiStates = listOf(
            requireView().findViewById<Group>(R.id.success),
            requireView().findViewById<Group>(R.id.networkError),
            requireView().findViewById<Group>(R.id.httpError),
            requireView().findViewById<Group>(R.id.loading),
            requireView().findViewById<Group>(R.id.genericError),
        )

        // The observer is bound to viewLifecycleOwner, so it is removed when the view is destroyed
        // and is not added twice when the view is recreated.
        viewModel.loadingState.observe(viewLifecycleOwner) {
            onResultStateChanged(it)
        }

        val listener: (View) -> Unit = {
            viewModel.retry()
        }
        requireView().findViewById<GradientTextAppButton>(R.id.networkErrorTryAgain)
            .setOnClickListener(listener)

        requireView().findViewById<GradientTextAppButton>(R.id.httpErrorTryAgain)
            .setOnClickListener(listener)

        requireView().findViewById<GradientTextAppButton>(R.id.genericErrorTryAgain)
            .setOnClickListener(listener)
    }

    /**
     * Loading and NetworkError are compared by equality, and the other results are matched by
     * type. Any other result falls back to the genericError group. Subclasses that override this
     * must call super to keep the group switching.
     */
    open fun onResultStateChanged(result: ResultWrapper<*>) {
        if (result == ResultWrapper.Loading) {
            switchUiStates(requireView().findViewById<Group>(R.id.loading), uiStates)
        } else if (result is ResultWrapper.Success) {
            switchUiStates(requireView().findViewById<Group>(R.id.success), uiStates)
        } else if (result is ResultWrapper.HttpError) {
            switchUiStates(requireView().findViewById<Group>(R.id.httpError), uiStates)
            if (Conf.DEV) {
                // A null code shows as an empty string.
                requireView().findViewById<TextView>(R.id.httpErrorDesc).text = result.code?.toString() ?: ""
            }
        } else if (result == ResultWrapper.NetworkError) {
            switchUiStates(requireView().findViewById<Group>(R.id.networkError), uiStates)


        } else if (result is ResultWrapper.GenericError) {
            switchUiStates(requireView().findViewById<Group>(R.id.genericError), uiStates)
            if (Conf.DEV) {
                requireView().findViewById<TextView>(R.id.genericErrorDesc).text = result.errorBody
            }


        } else {
            switchUiStates(requireView().findViewById<Group>(R.id.genericError), uiStates)
        }
    }

    @Suppress("DEPRECATION")
    fun loginUser() {
        val authRequest = userSessionViewModel.authRequest

        // The result comes back through onActivityResult under this same request code.
        startActivityForResult(authService.getAuthorizationRequestIntent(authRequest), Keys.OAUTH_REQ_RESULT)

    }


    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == Keys.OAUTH_REQ_RESULT) {
            // processNewUserAuthorization suspends, so it runs in lifecycleScope, which cancels it
            // if the fragment is destroyed.
            lifecycleScope.launch {
                val success = userSessionViewModel.processNewUserAuthorization(data!!)
                if (!success) {
                    // If the fragment is detached, activity is null and no snackbar is shown.
                    activity?.findViewById<View>(android.R.id.content)?.let {
                        Snackbar.make(it, getString(R.string.litacka_login_failed), Snackbar.LENGTH_LONG).show()
                    }

                } else {
                    // After a successful login, the current screen reloads its data.
                    viewModel.retry()
                }
            }
        }
    }
}
