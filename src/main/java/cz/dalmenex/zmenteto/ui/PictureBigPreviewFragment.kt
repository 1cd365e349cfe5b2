/*
 * A full-screen preview of one photo, whose Uri arrives through navigation arguments. The delete
 * button removes that Uri through BasicFormViewModel, which is obtained with sharedViewModel, so
 * the form screen sees the deletion. The fragment then returns to the previous destination.
 */
package cz.dalmenex.zmenteto.ui

import android.os.Bundle
import android.view.View
import android.widget.ImageView

import androidx.navigation.findNavController
import androidx.navigation.fragment.navArgs

import coil.ImageLoader
import coil.request.LoadRequestBuilder

import cz.dalmenex.zmenteto.R
import cz.dalmenex.zmenteto.ui.new_complaint.basic_form.BasicFormViewModel

import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class PictureBigPreviewFragment : BaseFragment() {

    override val layoutId: Int = R.layout.fragment_picture_big_preview

    val args: PictureBigPreviewFragmentArgs by navArgs()
    val imageLoader: ImageLoader by inject()
    val viewModel: BasicFormViewModel by sharedViewModel()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val photo = view.findViewById<ImageView>(R.id.photo)
        imageLoader.execute(LoadRequestBuilder(photo.context).data(args.uri).target(photo).build())
        view.findViewById<GradientTextAppButton>(R.id.delete).setOnClickListener {
            // The deletion happens before navigating up, so the previous screen already reflects
            // the change when it reappears.
            viewModel.deletePhoto(args.uri)
            it.findNavController().navigateUp()
        }
    }
}
