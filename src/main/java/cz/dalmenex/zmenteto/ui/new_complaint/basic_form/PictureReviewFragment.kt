/*
 * Shows a captured photo for review and markup, then lets the user keep it, discard it, or keep it
 * and capture another. The photo's URI comes from the navigation arguments and is loaded into the
 * CustomEditImageView. Confirm and plus first write the edited image back to that same URI, then
 * add it to the shared viewModel. Cancel removes the URI from the viewModel. An observer on the
 * viewModel's photo list hides the plus button as the photo limit nears.
 */
package cz.dalmenex.zmenteto.ui.new_complaint.basic_form

import android.os.Bundle
import android.view.View

import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.navigation.findNavController
import androidx.navigation.fragment.navArgs

import coil.ImageLoader

import com.google.android.material.floatingactionbutton.FloatingActionButton

import cz.dalmenex.zmenteto.Conf
import cz.dalmenex.zmenteto.R
import cz.dalmenex.zmenteto.common.hide
import cz.dalmenex.zmenteto.common.showIf

import kotlinx.coroutines.launch

import org.koin.android.ext.android.inject

class PictureReviewFragment : BaseBasicFormFragment() {
    private val args: PictureReviewFragmentArgs by navArgs()

    override val layoutId = R.layout.fragment_picture_review

    private val imageLoader: ImageLoader by inject()
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        requireView().findViewById<FloatingActionButton>(R.id.confirm).setOnClickListener {
            // Inside the coroutine the steps run in order: the marked-up image is written back to
            // args.uri before the URI is added and navigation starts.
            lifecycleScope.launch {
                val customImageView =
                    requireView().findViewById<CustomEditImageView>(R.id.image)
                customImageView.saveImage(args.uri)
                val action =
                    PictureReviewFragmentDirections.actionPictureReviewFragmentToLocationSelectionFragment()
                viewModel.addPhoto(args.uri)
                // Return to the form if it is on the back stack, otherwise continue to location selection
                try {
                    // This call only probes the back stack. It throws IllegalArgumentException
                    // when basicFormFragment is absent, which sends control to the catch branch.
                    // With inclusive false, popBackStack leaves the form itself on top.
                    it.findNavController().getBackStackEntry(R.id.basicFormFragment)
                    it.findNavController().popBackStack(R.id.basicFormFragment, false)
                } catch (e: IllegalArgumentException) {
                    it.findNavController().navigate(action)
                }
            }
        }
        requireView().findViewById<FloatingActionButton>(R.id.cancel).setOnClickListener {
            // Nothing is saved on this path, so any markings are dropped along with the URI.
            viewModel.deletePhoto(args.uri)
            val action =
                PictureReviewFragmentDirections.actionCaptureAgain()
            it.findNavController().navigate(action)
        }

        requireView().findViewById<FloatingActionButton>(R.id.plus).setOnClickListener {
            // Keeps this photo, saved with its markings as on confirm, and goes back to capture
            // another.
            lifecycleScope.launch {
                requireView().findViewById<CustomEditImageView>(R.id.image).saveImage(args.uri)
                viewModel.addPhoto(args.uri)
                val action =
                    PictureReviewFragmentDirections.actionCaptureAgain()
                it.findNavController().navigate(action)
            }
        }

        // Bound to viewLifecycleOwner, so updates stop when this fragment's view is destroyed.
        viewModel.photoUris.observe(viewLifecycleOwner, Observer {
            val plusButton = requireView().findViewById<FloatingActionButton>(R.id.plus)
            // A null list counts as no photos. With a maximum of 5, the button shows for 0 to 3
            // stored photos and hides from 4 onward.
            plusButton.showIf((it?.size ?: 0) < Conf.BASIC_SURVEY_MAX_PHOTO_COUNT - 1)
        })

        super.onViewCreated(view, savedInstanceState)
        // Loads the reviewed photo into the editor. Undo's reset and the saveImage calls above
        // both act on this image.
        requireView().findViewById<CustomEditImageView>(R.id.image).setNewImage(args.uri)

        requireView().findViewById<FloatingActionButton>(R.id.undo).setOnClickListener {
            requireView().findViewById<CustomEditImageView>(R.id.image).reset()
        }

        requireView().findViewById<FloatingActionButton>(R.id.marker).setOnClickListener {
            // The marker button hides itself and shows undo in its place. Nothing in this fragment
            // sets isEditEnabled back to false.
            it.hide()
            requireView().findViewById<FloatingActionButton>(R.id.undo).show()
            requireView().findViewById<CustomEditImageView>(R.id.image).apply {
                isEditEnabled = true
            }
        }
    }
}
