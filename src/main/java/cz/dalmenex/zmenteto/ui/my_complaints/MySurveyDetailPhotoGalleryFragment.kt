/*
 * Shows the photos in a vertical list, each loaded by Coil from its link into the row's ImageView.
 * The list is replaced whenever surveyPictures emits a success.
 */
package cz.dalmenex.zmenteto.ui.my_complaints

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.ImageLoader
import coil.request.LoadRequestBuilder
import cz.dalmenex.zmenteto.R
import cz.dalmenex.zmenteto.api.data.SurveyFile
import cz.dalmenex.zmenteto.repo.safe_api.ResultWrapper
import cz.dalmenex.zmenteto.ui.BaseFragment
import cz.dalmenex.zmenteto.ui.GenericRecyclerViewAdapter
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

/**
 * All photos of the survey that the detail shows, from the shared detail view model.
 */
class MySurveyDetailPhotoGalleryFragment : BaseFragment() {
    override val layoutId: Int = R.layout.fragment_my_survey_detail_photo_gallery
    /**
     * sharedViewModel scopes it to the activity, so this is the same instance the survey detail
     * screen fills.
     */
    val viewModel by sharedViewModel<MySurveyDetailViewModel>()
    private val imageLoader by inject<ImageLoader>()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The binder runs for every bound row, so a recycled row gets a new load request for its
        // new item.
        val adapter = GenericRecyclerViewAdapter<SurveyFile>(R.layout.item_gallery_photo) { itemView, item, _, _ ->
            val photo = itemView.findViewById<ImageView>(R.id.photo)
            imageLoader.execute(LoadRequestBuilder(photo.context).data(item.link).target(photo).build())
        }
        view.findViewById<RecyclerView>(R.id.photos).apply {
            layoutManager = LinearLayoutManager(context)
            this.adapter = adapter
        }
        // viewLifecycleOwner stops updates once the view is destroyed, even if the fragment itself
        // lives on.
        viewModel.surveyPictures.observe(viewLifecycleOwner, Observer {
            // Results other than Success, such as errors, leave the current items as they are.
            if (it is ResultWrapper.Success) adapter.items = it.value
        })
    }
}
