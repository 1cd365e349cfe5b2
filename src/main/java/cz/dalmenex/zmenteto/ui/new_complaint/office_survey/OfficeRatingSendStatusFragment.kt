/*
 * Shows the outcome of sending the office rating by observing the shared view model's send status
 * and revealing one of four view groups: loading, success, network error or HTTP error. Retry
 * buttons on the error groups call sendRating again. The home button navigates back to the new
 * complaint section.
 */
package cz.dalmenex.zmenteto.ui.new_complaint.office_survey

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.Observer
import androidx.navigation.findNavController
import cz.dalmenex.zmenteto.Conf
import cz.dalmenex.zmenteto.R
import cz.dalmenex.zmenteto.common.hide
import cz.dalmenex.zmenteto.repo.safe_api.ResultWrapper
import cz.dalmenex.zmenteto.ui.BaseFragment
import cz.dalmenex.zmenteto.ui.GradientTextAppButton
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class OfficeRatingSendStatusFragment : BaseFragment() {


    override val layoutId = R.layout.fragment_office_rating_send_status
    /**
     * Obtained through Koin's activity-scoped sharedViewModel, so this screen observes the same
     * instance the earlier survey screens use.
     */
    val viewModel by sharedViewModel<OfficeRatingViewModel>()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The group list is looked up again on every emission and passed, together with the chosen
        // group, to switchUiStates.
        viewModel.ratingSendStatus.observe(viewLifecycleOwner, Observer { result ->

            val uiStates = listOf(
                requireView().findViewById<Group>(R.id.loading), ////Loading
                requireView().findViewById<Group>(R.id.success), ////Success
                requireView().findViewById<Group>(R.id.networkError), ///NetworkError
                requireView().findViewById<Group>(R.id.httpError) ///HttpError


            )



            when (result) {
                is ResultWrapper.Success -> {
                    switchUiStates(requireView().findViewById<Group>(R.id.success), uiStates)
                }
                is ResultWrapper.GenericError -> {
                    // Generic errors reuse the HTTP error group; the raw error body is shown only
                    // when Conf.DEV is true.
                    switchUiStates(requireView().findViewById<Group>(R.id.httpError), uiStates)
                    if (Conf.DEV)
                    requireView().findViewById<TextView>(R.id.genericErrorDesc).text =
                        result.errorBody
                }
                ResultWrapper.NetworkError -> {
                    switchUiStates(requireView().findViewById<Group>(R.id.networkError), uiStates)
                }
                is ResultWrapper.HttpError -> {
                    switchUiStates(requireView().findViewById<Group>(R.id.httpError), uiStates)
                    // A missing HTTP code is shown as an empty string rather than "null".
                    if (Conf.DEV)
                        requireView().findViewById<TextView>(R.id.httpErrorDesc).text =
                            (result.code?.toString() ?: "")
                }
                ResultWrapper.Loading -> {
                    switchUiStates(requireView().findViewById<Group>(R.id.loading), uiStates)
                }

                // Unauthorized has no group of its own and shows the HTTP error group.
                ResultWrapper.Unauthorized -> {

                    switchUiStates(requireView().findViewById<Group>(R.id.httpError), uiStates)

                }
                // A null status hides all four groups.
                null -> {
                    uiStates.forEach {
                        it.hide()
                    }
                }


            }

        })

        // Home ignores the send result and navigates to the new complaint destination.
        requireView().findViewById<GradientTextAppButton>(R.id.home).setOnClickListener {

            it.findNavController()
                .navigate(
                    OfficeRatingSendStatusFragmentDirections
                        .actionOfficeRationSendStatusFragmentToNavigationNewComplaint()
                )

        }
        // All three retry buttons make the same sendRating call, whichever error group is showing.
        listOf(
            requireView().findViewById<GradientTextAppButton>(R.id.networkErrorTryAgain),
            requireView().findViewById<GradientTextAppButton>(R.id.httpErrorTryAgain),
            requireView().findViewById<GradientTextAppButton>(R.id.genericErrorTryAgain)
        ).forEach {
            it.setOnClickListener {
                viewModel.sendRating()

            }

        }
    }
}
