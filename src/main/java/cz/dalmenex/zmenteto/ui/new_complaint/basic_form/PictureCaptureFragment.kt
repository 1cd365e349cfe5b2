/*
 * Three buttons lead on from this screen. The camera writes into a new file that it reaches
 * through a FileProvider Uri. A photo picked from the gallery is copied into a new file. Skipping
 * goes straight to location selection. pendingPhoto links a capture request to its result, and
 * onActivityResult either turns the result into a file and opens the review, or does nothing when
 * no file came back.
 */
package cz.dalmenex.zmenteto.ui.new_complaint.basic_form

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import androidx.annotation.LayoutRes
import androidx.core.content.FileProvider
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import cz.dalmenex.zmenteto.R
import cz.dalmenex.zmenteto.common.Keys
import cz.dalmenex.zmenteto.ui.GradientTextAppButton
import java.io.File
import java.util.UUID

/**
 * Gets a photo into a file of the app, from the camera app or the gallery, and hands it to the
 * review as a file: Uri. The category argument, when given, starts the shared form.
 */
class PictureCaptureFragment : BaseBasicFormFragment() {
    @LayoutRes
    override val layoutId: Int = R.layout.fragment_picture_picker

    private val args: PictureCaptureFragmentArgs by navArgs()

    /** The file the camera app writes into, until its result arrives. */
    private var pendingPhoto: File? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without a category argument, the form keeps whatever category it already had.
        args.category?.let { viewModel.setCategory(it) }

        view.findViewById<GradientTextAppButton>(R.id.take_photo).setOnClickListener {
            // pendingPhoto must be set before the camera starts, because onActivityResult reads it
            // back.
            val photo = newPhotoFile().also { pendingPhoto = it }
            // The authority must match the FileProvider that the manifest declares. The grant flag
            // lets the camera app write through this Uri.
            val output = FileProvider.getUriForFile(requireContext(), "${requireContext().packageName}.fileprovider", photo)
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, output)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            startActivityForResult(intent, Keys.REQUEST_IMAGE_CAPTURE)
        }
        view.findViewById<GradientTextAppButton>(R.id.pick_photo).setOnClickListener {
            startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), Keys.REQUEST_IMAGE_PICK)
        }
        view.findViewById<GradientTextAppButton>(R.id.skip_photo).setOnClickListener {
            findNavController().navigate(PictureCaptureFragmentDirections.actionPictureCaptureFragmentToLocationSelectionFragment())
        }
    }

    /**
     * Each photo gets a random name under filesDir/photos; mkdirs creates that folder the first
     * time it is needed.
     */
    private fun newPhotoFile() = File(requireContext().filesDir, "photos/${UUID.randomUUID()}.jpg")
        .apply { parentFile?.mkdirs() }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The capture branch clears pendingPhoto either way. If pendingPhoto was null, it yields
        // null and no navigation happens.
        val photo: File? = when {
            // A cancelled capture leaves no file behind.
            requestCode == Keys.REQUEST_IMAGE_CAPTURE -> pendingPhoto.also { pendingPhoto = null }
                ?.let { file -> if (resultCode == Activity.RESULT_OK) file else { file.delete(); null } }
            // A cancelled pick falls through to the else branch; a successful result without a
            // data Uri yields null.
            requestCode == Keys.REQUEST_IMAGE_PICK && resultCode == Activity.RESULT_OK -> data?.data?.let { copyToPhotoFile(it) }
            else -> return super.onActivityResult(requestCode, resultCode, data)
        }
        photo?.let {
            findNavController().navigate(
                PictureCaptureFragmentDirections.actionPictureSelectionFragmentToPictureReviewFragment(Uri.fromFile(it))
            )
        }
    }

    /**
     * Returns null when the resolver gives no stream; use closes both the input and the output,
     * even if the copy throws.
     */
    private fun copyToPhotoFile(picked: Uri): File? = requireContext().contentResolver.openInputStream(picked)?.use { input ->
        newPhotoFile().also { file -> file.outputStream().use { input.copyTo(it) } }
    }
}
