/*
 * Drives the incident-description step of a new complaint: it mirrors the shared view model's
 * category, photo list and address into views and writes the typed description back into it. A
 * TextWatcher on the description field restyles it, toggles the send button, may show a one-time
 * keyword hint dialog and saves the text on every change. The send button either submits through
 * the view model or sends a user who is not logged in to a login offer. Before opening photo
 * capture or location selection, and before submitting, the description is saved so
 * loadUserEntryState can put it back when the view is rebuilt.
 */
package cz.dalmenex.zmenteto.ui.new_complaint.basic_form

import android.app.Dialog
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.constraintlayout.helper.widget.Layer
import androidx.core.content.ContextCompat
import androidx.navigation.findNavController
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.RecyclerView
import coil.ImageLoader
import cz.dalmenex.zmenteto.R
import cz.dalmenex.zmenteto.common.hide
import cz.dalmenex.zmenteto.common.show
import cz.dalmenex.zmenteto.ui.GradientTextAppButton
import cz.dalmenex.zmenteto.ui.PhotoRecyclerViewAdapter
import cz.dalmenex.zmenteto.ui.UserSessionViewModel
import kotlin.LazyThreadSafetyMode
import org.koin.android.ext.android.getKoin
import org.koin.androidx.viewmodel.ext.android.getSharedViewModel

class BasicFormFragment : BaseBasicFormFragment() {
    override val layoutId: Int
        get() = R.layout.fragment_basic_form_incident_description
    private val userSessionViewModel by lazy(LazyThreadSafetyMode.NONE) {
        getSharedViewModel<UserSessionViewModel>()
    }
    /**
     * Resolved from Koin on first use and handed to the photo adapter for loading thumbnails.
     */
    private val imageLoader: ImageLoader by lazy(LazyThreadSafetyMode.NONE) { getKoin().get<ImageLoader>() }
    /**
     * Cleared the first time a hint dialog opens, so each fragment instance shows at most one
     * hint; a new instance starts at true again.
     */
    private var canShowInfoHint = true

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Each category emission overwrites the subject field with that category's title.
        viewModel.category.observe(viewLifecycleOwner) {
            requireView().findViewById<TextView>(R.id.subjectEditText).setText(it.title)
        }

        // Runs before the TextWatcher is attached, so restoring the text here does not restyle the
        // field, toggle send, save or trigger a hint.
        loadUserEntryState()
        // Builds a full-width dialog with no title, pinned to the top with no dimming, and shows
        // only body in it; it closes on back, on tapping its text, or after 30000 ms.
        val showInfoDialog = { title: String, body: String ->
            canShowInfoHint = false
            val dialog = Dialog(requireContext())
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setCancelable(true)
            dialog.setContentView(R.layout.alert_dialog_layout)
            val lp = dialog.window?.attributes
            lp?.horizontalMargin = 1000F
            lp?.width = WindowManager.LayoutParams.MATCH_PARENT

            dialog.window?.attributes = lp
            dialog.window?.decorView?.setBackgroundResource(android.R.color.transparent)
            dialog.window?.setDimAmount(0F)
            dialog.window?.setBackgroundDrawableResource(R.drawable.dialog_bg)
            val dialogText: TextView = dialog.findViewById(R.id.alert_text)
            dialogText.text = body
            val layoutParams = WindowManager.LayoutParams()

            layoutParams.copyFrom(dialog.window?.attributes)
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
            dialog.window?.attributes = layoutParams
            dialog.window?.setGravity(Gravity.TOP)
            dialog.show()
            Handler(Looper.getMainLooper()).postDelayed(
                {
                    // The timer may fire after the dialog was already closed by a tap or back, so
                    // it dismisses only a dialog still on screen.
                    if (dialog.isShowing) {
                        dialog.dismiss()
                    }
                },
                30000
            )
            dialogText.setOnClickListener {
                dialog.dismiss()
            }
        }

        val descField = requireView().findViewById<AppCompatEditText>(R.id.descField)
        descField.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // A null sequence becomes an empty string, so the keyword checks below never see
                // null.
                val stringDescText = s?.toString() ?: ""

                // One-time hint depending on keywords found in the description
                if (canShowInfoHint) {
                    // Groups are tried in order and only the first match shows a hint; e.g. "auto
                    // kolo " matches this first group. These keywords need a trailing space, so a
                    // word typed at the very end only matches once a space follows it.
                    if (stringDescText.contains("kolo ") ||
                        stringDescText.contains("lime ") ||
                        stringDescText.contains("bike ") ||
                        stringDescText.contains("bicykl ")
                    ) {
                        showInfoDialog(
                            "Nezapomeňte",
                            "Prosíme, nezapomeňte vyfotit QR kód na řídítkách"
                        )
                    } else if (stringDescText.contains("auto") ||
                        stringDescText.contains(
                            "vrak"
                        )
                    ) {
                        // These keywords have no trailing space, so they also match inside longer
                        // words as soon as they are typed.
                        showInfoDialog(
                            "Nezapomeňte",
                            "Nezapomeňte popsat jednoznačnou identifikaci vozidla (SPZ, barva+značka, VIN za oknem"
                        )
                    } else if (stringDescText.contains("svět") || stringDescText.contains("lamp") || stringDescText.contains(
                            "svet"
                        )
                    ) {
                        showInfoDialog(
                            "Nezapomeňte",
                            "Nezapomeňte napsat nebo vyfotit číslo z veřejného osvětlení"
                        )
                    }
                }

                // Only emptiness is checked, so whitespace-only text still enables send; the click
                // handler's isNotBlank check then rejects it with the red error state.
                if (s?.isNotEmpty() == true) {
                    descField.background =
                        ContextCompat.getDrawable(
                            requireContext(),
                            R.drawable.edittext_background_green
                        )
                    // Typing anything clears an error label left by a failed send.
                    requireView().findViewById<TextView>(R.id.descSurveyErr).hide()
                    requireView().findViewById<GradientTextAppButton>(R.id.send).isEnabled = true
                } else {
                    descField.background =
                        ContextCompat.getDrawable(requireContext(), R.drawable.edittext_background)
                    requireView().findViewById<GradientTextAppButton>(R.id.send).isEnabled = false
                }
                // Saving on each keystroke keeps the view model's description in step with the
                // field.
                saveUserEntryState()
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })

        requireView().findViewById<GradientTextAppButton>(R.id.send).setOnClickListener {

            // isUserLoggedIn is read only after currentLogin() has returned.
            userSessionViewModel.currentLogin()
            val descText = requireView().findViewById<AppCompatEditText>(R.id.descField).text.toString()
            val userLoggedIn = userSessionViewModel.isUserLoggedIn
            if (descText.isNotBlank()) {
                saveUserEntryState()
                if (userLoggedIn) {
                    // Navigation to the status screen happens only when sendSurvey returns true;
                    // on false the user stays on the form.
                    if (viewModel.sendSurvey()) {
                        it.findNavController()
                            .navigate(BasicFormFragmentDirections.actionBasicFormFragmentToBasicFormSendStatusFragment())
                    }
                } else {
                    // Nothing is sent on this path; the description was already saved above, so it
                    // can be restored on return.
                    it.findNavController()
                        .navigate(BasicFormFragmentDirections.actionBasicFormFragmentToPidLitackaLoginOfferFragment())
                }
            } else {
                requireView().findViewById<AppCompatEditText>(R.id.descField).background =
                    ContextCompat.getDrawable(requireContext(), R.drawable.edittext_background_red)
                requireView().findViewById<TextView>(R.id.descSurveyErr).show()
            }
        }

        // Tapping a photo opens its big preview with that Uri; no save is done before this
        // navigation.
        val photoClickListener = object : PhotoRecyclerViewAdapter.PhotoClickListener {
            override fun onClick(item: Uri) {
                findNavController().navigate(
                    BasicFormFragmentDirections.actionBasicFormFragmentToPictureBigPreviewFragment(
                        item
                    )
                )
            }
        }

        val addNewPhotoClickListener = object : PhotoRecyclerViewAdapter.AddNewPhotoClickListener {
            override fun onClick() {
                val action = BasicFormFragmentDirections.actionBasicFormFragmentToPictureCaptureFragment()
                // Saved before leaving so the description comes back when the form is rebuilt
                // after capture.
                saveUserEntryState()
                findNavController().navigate(action)
            }
        }

        // Its items are filled by the photoUris observer below, not at construction.
        val photoRecyclerViewAdapter = PhotoRecyclerViewAdapter(
            imageLoader,
            photoClickListener,
            addNewPhotoClickListener
        )

        viewModel.photoUris.observe(viewLifecycleOwner) {
            // A null photo list is shown as an empty list.
            photoRecyclerViewAdapter.items = it ?: emptyList()
        }

        val photosRecyclerView = requireView().findViewById<RecyclerView>(R.id.photos)
        photosRecyclerView.adapter = photoRecyclerViewAdapter

        requireView().findViewById<Layer>(R.id.location_layer).setOnClickListener {
            val action =
                BasicFormFragmentDirections.actionBasicFormFragmentToLocationSelectionFragment()
            // Saved before leaving so the description survives the trip to location selection.
            saveUserEntryState()
            it?.findNavController()?.navigate(action)
        }

        viewModel.selectedAddressAndLocation.observe(viewLifecycleOwner) {
            // A null address clears the location text.
            requireView().findViewById<TextView>(R.id.location).text = it ?: ""
        }

        // Runs after the watcher is attached, so setText fires onTextChanged: the field and send
        // button take their styling from the restored text, it is saved again, and a restored
        // keyword can show the hint.
        loadUserEntryState()
    }

    /**
     * Copies getSavedDescription into the description field; it needs the view, so it can only run
     * from onViewCreated onward.
     */
    private fun loadUserEntryState() {
        requireView().findViewById<AppCompatEditText>(R.id.descField).setText(viewModel.getSavedDescription())
    }

    private fun saveUserEntryState() {
        // Reads the field straight from the view at call time, so whatever is on screen at that
        // moment is what gets stored.
        val description = requireView().findViewById<AppCompatEditText>(R.id.descField).text.toString()
        // Always stores an empty email. Only the description is kept here.
        viewModel.saveEntry(description = description, email = "")
    }
}
