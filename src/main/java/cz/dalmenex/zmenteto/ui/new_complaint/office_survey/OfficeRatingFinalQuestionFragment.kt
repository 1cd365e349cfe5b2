/*
 * Final step of the office rating survey: it shows the average rating as five stars and collects a
 * required free-text description before sending. The star row follows the shared view model's
 * ratingAvg LiveData. While the field holds text, the text watcher enables the send button and
 * turns the field green. The send handler rejects blank text with an error state. Otherwise it
 * stores the text with setRatingDesc, calls sendRating after that, and navigates to the
 * send-status screen.
 */
package cz.dalmenex.zmenteto.ui.new_complaint.office_survey

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.navigation.findNavController
import cz.dalmenex.zmenteto.R
import cz.dalmenex.zmenteto.common.hide
import cz.dalmenex.zmenteto.common.show
import cz.dalmenex.zmenteto.ui.BaseFragment
import cz.dalmenex.zmenteto.ui.GradientTextAppButton
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class OfficeRatingFinalQuestionFragment : BaseFragment() {

    override val layoutId = R.layout.fragment_office_rating_final_form


    val viewModel: OfficeRatingViewModel by sharedViewModel()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Lights the first count stars. For example, count 3 makes indices 0 to 2 active and 3 to
        // 4 inactive; a count of 0 or less leaves all five inactive, and a count above 5 lights
        // all of them.
        fun checkStars(count: Int, stars: List<ImageView>) {
            stars.forEachIndexed { index, imageView ->
                imageView.setImageResource(if(index < count) R.drawable.ic_star_active else R.drawable.ic_star_inactive)
            }
        }

        viewModel.ratingAvg.observe(viewLifecycleOwner, {
            val stars = listOf<ImageView>(requireView().findViewById(R.id.oneStar),
                requireView().findViewById(R.id.twoStar),
                requireView().findViewById(R.id.threeStar),
                requireView().findViewById(R.id.fourStar),
                requireView().findViewById(R.id.fiveStar)
                )
            // A null average is shown as zero stars.
            checkStars(it ?: 0, stars)
        })

        requireView().findViewById<EditText>(R.id.descField).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) { }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }

            // Only emptiness is tested here, so whitespace-only text still enables the button; the
            // blank check in the click handler catches that case.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s != null && s.isNotEmpty()) {
                    requireView().findViewById<TextView>(R.id.descErr).hide()
                    requireView().findViewById<GradientTextAppButton>(R.id.send).apply {
                        isEnabled = true
                    }
                    requireView().findViewById<EditText>(R.id.descField).background = ContextCompat.getDrawable(
                        requireContext(),
                        R.drawable.edittext_background_green)
                } else {
                    requireView().findViewById<GradientTextAppButton>(R.id.send).apply {
                        isEnabled = false
                    }
                    requireView().findViewById<EditText>(R.id.descField).background = ContextCompat.getDrawable(
                        requireContext(),
                        R.drawable.edittext_background)
                }
            }
        })
        requireView().findViewById<GradientTextAppButton>(R.id.send).setOnClickListener {
            val text = requireView().findViewById<EditText>(R.id.descField).text.toString()
            // The error text and red background stay in place until the next non-empty edit, where
            // the watcher hides the error and sets the green background.
            if(text.isBlank()) {
                requireView().findViewById<TextView>(R.id.descErr).show()
                requireView().findViewById<EditText>(R.id.descField).background = ContextCompat.getDrawable(
                    requireContext(),
                    R.drawable.edittext_background_red)
                return@setOnClickListener
            }

            viewModel.setRatingDesc(text)
            viewModel.sendRating()

            it.findNavController().navigate(OfficeRatingFinalQuestionFragmentDirections.actionOfficeRatingFinalQuestionFragmentToOfficeRationSendStatusFragment())
        }
    }
}
