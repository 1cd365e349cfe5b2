/*
 * Lets the user pick the office, division and department they visited, enter a counter number and
 * a visit date and time, and then go on to the rating questions. The fragment does not change the
 * selection itself. Pickers, the office-code field and the navigation arguments all call into the
 * shared OfficeRatingViewModel. The LiveData observers registered in onViewCreated then pass the
 * results to onOfficeSelected, onOfficeVisitDateEntered and onOfficesLoadingStateChanged. Those
 * handlers copy the values into the selectedOffice, visitDate and offices fields and recolour the
 * inputs. The continue button's enabled state is recomputed from the view model after each change
 * that can affect it.
 */
package cz.dalmenex.zmenteto.ui.new_complaint.office_survey

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.navigation.findNavController
import androidx.navigation.fragment.navArgs
import androidx.viewpager.widget.ViewPager
import com.afollestad.date.DatePicker
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.callbacks.onDismiss
import com.afollestad.materialdialogs.datetime.dateTimePicker
import com.afollestad.materialdialogs.list.listItems
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener
import cz.dalmenex.zmenteto.R
import cz.dalmenex.zmenteto.api.data.Office
import cz.dalmenex.zmenteto.api.data.OfficeDivision
import cz.dalmenex.zmenteto.api.data.OfficeDivisionDepartment
import cz.dalmenex.zmenteto.common.hide
import cz.dalmenex.zmenteto.common.show
import cz.dalmenex.zmenteto.common.showIf
import cz.dalmenex.zmenteto.common.secondOrNull
import cz.dalmenex.zmenteto.common.toDDMMYYYY
import cz.dalmenex.zmenteto.common.toHHMM
import cz.dalmenex.zmenteto.repo.safe_api.ResultWrapper
import cz.dalmenex.zmenteto.ui.BaseLoadingFragment
import cz.dalmenex.zmenteto.ui.GradientTextAppButton
import cz.dalmenex.zmenteto.common.CAMERA_PERMISSION_REQUIRED
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import java.util.Calendar
import java.util.Date

class OfficeSelectionFragment : BaseLoadingFragment() {

    /**
     * Obtained through Koin's sharedViewModel, so it is scoped to the host activity rather than to
     * this fragment, and its selection survives navigating to other screens and back.
     */
    override val viewModel: OfficeRatingViewModel by sharedViewModel()
    override val layoutId: Int = R.layout.fragment_office_selection

    /**
     * Carries an optional officeId and counterId; they are read only in onViewCreated.
     */
    val args: OfficeSelectionFragmentArgs by navArgs()

    /**
     * Mirror of the last value of viewModel.selected, set only in onOfficeSelected. Division and
     * department stay null until picked. The division and department click listeners and
     * onOfficeFormEntered read it.
     */
    var selectedOffice: Triple<Office, OfficeDivision?, OfficeDivisionDepartment?>? = null
    /**
     * Set only when loading succeeds, so until then a tap on the office field opens no dialog.
     */
    var offices: List<Office>? = null
    /**
     * Mirror of viewModel.visitDate, used by onOfficeFormEntered to mark a missing date.
     */
    var visitDate: Date? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Runs on every view creation, so returning to this screen passes the arguments to the
        // view model again; the !! follows the null check on this line.
        if (args.officeId != null) {
            viewModel.selectOfficeAndDeskUsingQR(Pair(args.officeId!!, args.counterId))
        } else {
            viewModel.selectOfficeAndDeskUsingQR(null)
        }
        // Observers are bound to viewLifecycleOwner, so they stop when the view is destroyed and
        // are registered again with the new view.
        viewModel.offices.observe(viewLifecycleOwner, Observer {
            onOfficesLoadingStateChanged(it)
        })
        viewModel.selected.observe(viewLifecycleOwner, Observer {
            onOfficeSelected(it)
        })
        viewModel.visitDate.observe(viewLifecycleOwner, Observer {
            onOfficeVisitDateEntered(it)
        })
        // LiveData delivers only once the view lifecycle is started, after onViewCreated returns.
        // By then the counterField watcher added below is attached and recolours the field for the
        // text set here.
        viewModel.counterId.observe(viewLifecycleOwner, Observer {
            requireView().findViewById<EditText>(R.id.counterField).setText(it)
        })
        // Picking an office sends a triple with division and department set to null, so an earlier
        // lower-level choice is cleared.
        requireView().findViewById<EditText>(R.id.officeField).setOnClickListener {
            offices?.let { offices ->
                MaterialDialog(it.context).listItems(
                    items = offices.mapNotNull { it.name }
                ) { _, index, _ ->
                    viewModel.selectOffice(Triple(offices[index], null, null))
                }.show()
            }
        }
        // Opens only when an office is selected and its divisions list is non-null; picking a
        // division keeps the office and clears the department.
        requireView().findViewById<EditText>(R.id.divisionField).setOnClickListener {
            selectedOffice?.let { selection ->
                selection.first?.let { office ->
                    office.divisions?.let { divisions ->
                        MaterialDialog(it.context).listItems(
                            items = divisions.map { it.name }
                        ) { _, index, _ ->
                            viewModel.selectOffice(Triple(office, divisions[index], null))
                        }.show()
                    }
                }
            }
        }
        // Opens only after a division is chosen; the department list comes from that division, and
        // the office and division are kept.
        requireView().findViewById<EditText>(R.id.departmentField).setOnClickListener {
            selectedOffice?.let { selection ->
                selection.second?.let { division ->
                    MaterialDialog(it.context).listItems(
                        items = division.departments.map { it.name }
                    ) { _, index, _ ->
                        viewModel.selectOffice(Triple(selection.first, division, division.departments[index]))
                    }.show()
                }
            }
        }
        requireView().findViewById<EditText>(R.id.dateTimeField).setOnClickListener {
            // noAutoDismiss stops the buttons from closing the dialog, so the positive-button
            // handler below can step from the date page to the time page first.
            val dialog: MaterialDialog =
                MaterialDialog(it.context).noAutoDismiss()
            dialog.dateTimePicker(
                currentDateTime = Calendar.getInstance(),
                show24HoursView = true
            ) { _, datetime ->
                viewModel.visitDateEntered(datetime.time)
            }
            // Page 0 is the date picker and page 1 the time picker, as the label switch below
            // assumes.
            val pager = dialog.findViewById<ViewPager>(R.id.dateTimePickerPager)
            pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(state: Int) {
                }

                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {
                }

                // Keeps the positive label in step when the user swipes: the time label on the
                // date page, ok on the time page.
                override fun onPageSelected(position: Int) {
                    when (position) {
                        0 -> dialog.positiveButton(R.string.time)
                        1 -> dialog.positiveButton(R.string.ok)
                    }
                }

            })
            // Null-safe lookup, so the page dots are simply left alone if that view is absent.
            dialog.findViewById<View>(R.id.datetimePickerPagerDots)?.hide()
            val datePicker = dialog.findViewById<DatePicker>(R.id.datetimeDatePicker)
            // Choosing a day jumps straight to the time page. The page listener above then
            // relabels the positive button.
            datePicker.addOnDateChanged { _, _ ->
                pager.currentItem = 1
            }
            // Uses the current moment, so no day after today can be picked as the visit date.
            datePicker.setMaxDate(Calendar.getInstance())
            // Two-step button. On the date page, a press moves to the time page and relabels the
            // button to ok. On the time page, a press dismisses. Example: the user taps a day, the
            // dialog moves to page 1 by itself, and one press closes it.
            dialog.positiveButton(R.string.time) {
                if (pager.currentItem == 0) {
                    pager.currentItem = 1
                    it.positiveButton(R.string.ok)
                } else {
                    it.dismiss()
                }
            }
            dialog.negativeButton(R.string.cancel) {
                it.dismiss()
            }
            dialog.show()
        }
        requireView().findViewById<GradientTextAppButton>(R.id.continueEntry).setOnClickListener {
            onOfficeFormEntered()
        }
        requireView().findViewById<ImageButton>(R.id.qrScanner).setOnClickListener {
            // Asks for the camera permission only when it is not yet granted; otherwise the else
            // branch navigates to the scanner at once.
            if (ContextCompat.checkSelfPermission(requireContext(), CAMERA_PERMISSION_REQUIRED) != PackageManager.PERMISSION_GRANTED) {
                Dexter.withActivity(requireActivity())
                    .withPermission(CAMERA_PERMISSION_REQUIRED)
                    .withListener(object : PermissionListener {
                        override fun onPermissionGranted(response: PermissionGrantedResponse?) {
                            // Here it is the tapped scanner button, whose view supplies the nav
                            // controller.
                            OfficeSelectionFragmentDirections.actionOfficeSurveyFragmentToQRScannerFragment().let { direction ->
                                it.findNavController().navigate(direction)
                            }
                        }
                        // No navigation on denial; the dialog only offers to open the app's system
                        // settings, where the permission can be granted by hand.
                        override fun onPermissionDenied(response: PermissionDeniedResponse?) {
                            MaterialDialog(requireContext()).message(R.string.camera_permission_qr_rationale_message).title(R.string.camera_permission_qr_rationale_title)
                                .positiveButton(R.string.change) {
                                    // Targets the app-details settings page for this package. The
                                    // flags start it as a new task and keep it out of history and
                                    // recents.
                                    val intent = Intent().apply {
                                        action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                                        addCategory(Intent.CATEGORY_DEFAULT)
                                        data = Uri.parse("package:" + requireContext().packageName)
                                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                        addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                                        addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                                    }
                                    requireContext().startActivity(intent)
                                }
                                .show()
                        }
                        // Dexter waits until the token is continued. The token is continued both
                        // on the positive button and on dismiss, so closing the dialog in any way
                        // lets the request proceed.
                        override fun onPermissionRationaleShouldBeShown(permission: PermissionRequest?, token: PermissionToken?) {
                            MaterialDialog(requireContext()).message(R.string.camera_permission_qr_rationale_message).title(R.string.camera_permission_qr_rationale_title)
                                .positiveButton(R.string.change) {
                                    token?.continuePermissionRequest()
                                    val intent = Intent().apply {
                                        action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                                        addCategory(Intent.CATEGORY_DEFAULT)
                                        data = Uri.parse("package:" + requireContext().packageName)
                                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                        addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                                        addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                                    }
                                    requireContext().startActivity(intent)
                                }
                                .onDismiss {
                                    token?.continuePermissionRequest()
                                }
                                .show()
                        }
                    })
                    .check()
            } else {
                OfficeSelectionFragmentDirections.actionOfficeSurveyFragmentToQRScannerFragment().let { direction ->
                    it.findNavController().navigate(direction)
                }
            }
        }
        // Green background as soon as the counter field holds any non-blank text; blank restores
        // the default.
        requireView().findViewById<EditText>(R.id.counterField).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) = Unit
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                requireView().findViewById<EditText>(R.id.counterField).background = ContextCompat.getDrawable(requireContext(), when (s.isNullOrBlank()) {
                    true -> R.drawable.edittext_background
                    false -> R.drawable.edittext_background_green
                })
            }
        })
        requireView().findViewById<EditText>(R.id.officeIdField).addTextChangedListener(object : TextWatcher {

            override fun afterTextChanged(editable: Editable?) = Unit
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

            // Splits the typed code into an office part and a counter part at each dash. Example:
            // 123-4 gives code 123 and counter 4. 123-4-5 gives code 123, and the counter comes
            // from the second piece, 4. 123 gives code 123 with no counter.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                var code: String? = null
                var counter: String? = null
                // Input may be "<office>-<counter>"
                if (s != null && s.contains('-')) {
                    s.split('-').run {
                        code = this.firstOrNull()
                        counter = this.secondOrNull()
                    }
                } else if (s != null) {
                    code = s.toString()
                }
                // The view model alone decides whether the code is valid; the field turns green
                // only when it is.
                val validation = viewModel.verifyDepartmentId(code)
                requireView().findViewById<EditText>(R.id.officeIdField).background = ContextCompat.getDrawable(requireContext(), when (validation) {
                    true -> R.drawable.edittext_background_green
                    false -> R.drawable.edittext_background
                })
                if (validation) {
                    // Only a valid code changes the selection; the !! relies on validation having
                    // passed for this code. Invalid input leaves the current selection untouched.
                    viewModel.selectOfficeAndDeskUsingQR(Pair(code!!, counter))
                }
                // Recomputed on each keystroke, since the selection call above may have changed
                // the view model's state.
                requireView().findViewById<GradientTextAppButton>(R.id.continueEntry).isEnabled = viewModel.isOfficeSelectionValid()
            }
        })
    }

    /**
     * Handles values from viewModel.visitDate. A null date empties the field and restores the
     * plain background; otherwise the field shows the date and time formatted by toDDMMYYYY and
     * toHHMM.
     */
    private fun onOfficeVisitDateEntered(date: Date?) {
        visitDate = date

        val activeBackPanel = ContextCompat.getDrawable(requireContext(), R.drawable.edittext_background_green)
        val inactiveBackPanel = ContextCompat.getDrawable(requireContext(), R.drawable.edittext_background)

        requireView().findViewById<EditText>(R.id.dateTimeField).background =  when (date) {
            null -> inactiveBackPanel
            else -> activeBackPanel
        }

        when (date) {
            null -> requireView().findViewById<EditText>(R.id.dateTimeField).setText("")
            else -> requireView().findViewById<EditText>(R.id.dateTimeField).setText("${date.toDDMMYYYY()} ${date.toHHMM()}")
        }
        requireView().findViewById<GradientTextAppButton>(R.id.continueEntry).isEnabled = viewModel.isOfficeSelectionValid()
    }

    /**
     * Runs on the continue button. It first marks each field green if filled or red if missing,
     * and navigates only if the view model reports the selection valid.
     */
    private fun onOfficeFormEntered() {
        val activeBackPanel = ContextCompat.getDrawable(requireContext(), R.drawable.edittext_background_green)
        val alertBackPanel = ContextCompat.getDrawable(requireContext(), R.drawable.edittext_background_red)
        val inactiveBackPanel = ContextCompat.getDrawable(requireContext(), R.drawable.edittext_background)

        // A blank counter field keeps its current background; it is never marked red here.
        if (requireView().findViewById<EditText>(R.id.counterField).text.toString().isNotBlank()) {
            requireView().findViewById<EditText>(R.id.counterField).background = activeBackPanel
        }
        when {
            selectedOffice != null -> {
                requireView().findViewById<EditText>(R.id.officeField).background = activeBackPanel
                // With an office selected, a null division or department is marked red, whether or
                // not its group is visible.
                requireView().findViewById<EditText>(R.id.divisionField).background = if(selectedOffice!!.second != null) activeBackPanel else alertBackPanel
                requireView().findViewById<EditText>(R.id.departmentField).background = if(selectedOffice!!.third != null) activeBackPanel else alertBackPanel
            }
            // Without an office, all three selection fields are marked red.
            selectedOffice == null -> {
                requireView().findViewById<EditText>(R.id.officeField).background = alertBackPanel
                requireView().findViewById<EditText>(R.id.departmentField).background = alertBackPanel
                requireView().findViewById<EditText>(R.id.divisionField).background = alertBackPanel
            }
        }
        // Pushes the counter text before the validity check below, so that check sees what is
        // currently typed.
        viewModel.counterNumberEntered(requireView().findViewById<EditText>(R.id.counterField).text.toString())
        if (visitDate == null) {
            requireView().findViewById<EditText>(R.id.dateTimeField).background = alertBackPanel
        }
        if (viewModel.isOfficeSelectionValid()) {
            val direction = OfficeSelectionFragmentDirections.actionOfficeSurveyFragmentToOfficeRatingQuestionsFragment()
            view?.findNavController()?.navigate(direction)
        }
    }

    /**
     * Shows exactly one of four groups for the loading state and keeps the office list on success.
     * The group to show is passed to switchUiStates together with all four groups.
     */
    private fun onOfficesLoadingStateChanged(offices: ResultWrapper<List<Office>>?) {
        val stateGroups = listOf(
            requireView().findViewById<Group>(R.id.loading),
            requireView().findViewById<Group>(R.id.success),
            requireView().findViewById<Group>(R.id.networkError),
            requireView().findViewById<Group>(R.id.httpError)
        )
        when (offices) {
            ResultWrapper.Loading -> {
                switchUiStates(requireView().findViewById(R.id.loading), stateGroups)
            }
            is ResultWrapper.Success -> {
                this.offices = offices.value
                switchUiStates(requireView().findViewById(R.id.success), stateGroups)
            }
            ResultWrapper.NetworkError -> {
                switchUiStates(requireView().findViewById(R.id.networkError), stateGroups)
            }
            is ResultWrapper.HttpError -> {
                switchUiStates(requireView().findViewById(R.id.httpError), stateGroups)
            }
            is ResultWrapper.GenericError -> {
                // Generic errors, and the Unauthorized case below, reuse the HTTP error group; no
                // separate group exists for them.
                switchUiStates(requireView().findViewById(R.id.httpError), stateGroups)
            }
            ResultWrapper.Unauthorized -> {
                switchUiStates(requireView().findViewById(R.id.httpError), stateGroups)
            }
            null -> {
                // A null state hides all four groups.
                stateGroups.forEach { it.hide() }
            }
        }
    }

    /**
     * Handles values from viewModel.selected: stores the triple, fills the three text fields and
     * colours each green when set.
     */
    private fun onOfficeSelected(selection: Triple<Office, OfficeDivision?, OfficeDivisionDepartment?>?) {
        val activeBackPanel = ContextCompat.getDrawable(requireContext(), R.drawable.edittext_background_green)
        val inactiveBackPanel = ContextCompat.getDrawable(requireContext(), R.drawable.edittext_background)
        selectedOffice = selection
        if (selection != null) {
            requireView().findViewById<EditText>(R.id.officeField).setText(selection.first.name)
            requireView().findViewById<EditText>(R.id.officeField).background = activeBackPanel
            // The division group is visible only if the office has at least one division; orEmpty
            // treats a null list as empty.
            requireView().findViewById<Group>(R.id.divisionGroup).showIf(selection.first.divisions.orEmpty().isNotEmpty())
            requireView().findViewById<EditText>(R.id.divisionField).setText(selection.second?.name.orEmpty())
            requireView().findViewById<EditText>(R.id.divisionField).background = if (selection.second != null) activeBackPanel else inactiveBackPanel
            // The department group appears only once a chosen division has departments, so it
            // stays hidden while no division is picked.
            requireView().findViewById<Group>(R.id.departmentFieldGroup).showIf(selection.second?.departments.orEmpty().isNotEmpty())
            requireView().findViewById<EditText>(R.id.departmentField).setText(selection.third?.name.orEmpty())
            requireView().findViewById<EditText>(R.id.departmentField).background = if (selection.third != null) activeBackPanel else inactiveBackPanel
        } else {
            requireView().findViewById<EditText>(R.id.officeField).setText("")
            requireView().findViewById<EditText>(R.id.divisionField).setText("")
            requireView().findViewById<EditText>(R.id.departmentField).setText("")
            requireView().findViewById<EditText>(R.id.officeField).background = inactiveBackPanel
            requireView().findViewById<EditText>(R.id.departmentField).background = inactiveBackPanel
            requireView().findViewById<EditText>(R.id.divisionField).background = inactiveBackPanel
            // With no selection, both groups are shown again, so the empty fields stay visible.
            requireView().findViewById<Group>(R.id.divisionGroup).show()
            requireView().findViewById<Group>(R.id.departmentFieldGroup).show()
        }

        // Runs after both branches, so clearing the selection also disables the continue button
        // when the view model no longer reports a valid selection.
        requireView().findViewById<GradientTextAppButton>(R.id.continueEntry).isEnabled = viewModel.isOfficeSelectionValid()
    }

}
