/*
 * Shows the user's surveys as a list, driven by a view model shared with the hosting activity.
 * Each row is filled by bindSurveyPreview, and tapping its card opens the survey detail by id. One
 * observer loads filtered results into the adapter and switches between the list and empty views.
 * A second observer builds the empty-state message from the selected state filter.
 * Swipe-to-refresh and the clear-filter button call back into the view model. The companion binder
 * takes its image loader and cache as parameters, so it needs no fragment instance.
 */
package cz.dalmenex.zmenteto.ui.my_complaints

import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import androidx.navigation.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import coil.ImageLoader
import coil.request.LoadRequestBuilder
import coil.transform.RoundedCornersTransformation
import com.google.android.material.card.MaterialCardView
import cz.dalmenex.zmenteto.R
import cz.dalmenex.zmenteto.api.data.Survey
import cz.dalmenex.zmenteto.common.BitmapCache
import cz.dalmenex.zmenteto.common.toPx
import cz.dalmenex.zmenteto.repo.safe_api.ResultWrapper
import cz.dalmenex.zmenteto.ui.BaseFragment
import cz.dalmenex.zmenteto.ui.GenericRecyclerViewAdapter
import kotlinx.android.synthetic.main.fragment_my_surveys_list.*
import kotlinx.android.synthetic.main.item_my_surveys_list.view.*
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class MySurveysListFragment : BaseFragment() {

    override val layoutId: Int = R.layout.fragment_my_surveys_list

    /**
     * Koin's sharedViewModel takes the instance from the activity, so the filter state is shared
     * with other fragments there.
     */
    val viewModel: MySurveysViewModel by sharedViewModel()

    private val imageLoader: ImageLoader by inject()
    private val bitmapCache: BitmapCache by inject()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The lambda runs on every bind, so the click listener is set again each time and always
        // uses that row's id.
        val recyclerViewAdapter = GenericRecyclerViewAdapter<Survey>(R.layout.item_my_surveys_list) { itemView, item, _, _ ->
            bindSurveyPreview(itemView, item, imageLoader, bitmapCache)

            itemView.findViewById<MaterialCardView>(R.id.card).setOnClickListener {
                it.findNavController().navigate(MySurveysFragmentDirections.actionNavigationMySurveysToMySurveyDetailFragment(item.id))
            }
        }

        recyclerView.also {
            it.adapter = recyclerViewAdapter
            it.layoutManager = LinearLayoutManager(context)
        }

        viewModel.getFilteredSurveys().observe(viewLifecycleOwner, Observer {
            when (it) {
                is ResultWrapper.Success -> {
                    // Only Success results change the list; the parent screen shows the other
                    // results.
                    recyclerViewAdapter.items = it.value.features.map { it.survey }
                    swipeRefresh.isRefreshing = false

                    // An empty feature list shows the empty view instead of the list; both views
                    // are passed as the group being switched.
                    if (it.value.features.isEmpty()) {
                        switchUiStates(empty, listOf(success, empty))
                    } else {
                        switchUiStates(success, listOf(success, empty))
                    }
                }
                is ResultWrapper.Loading -> {}
                // A failed load ends the refresh too.
                else -> swipeRefresh.isRefreshing = false
            }
        })

        // Explains which selected states produced the empty result
        viewModel.filterSelectedSurveyStates.observe(viewLifecycleOwner, Observer {
            // Joins state names in lower case. With three states A, B, C, the first two become
            // "a," and "b,", reduce joins them as "a, b,", and the result is "Žádný podnět není ve
            // stavu a, b, nebo c.". Because sizes 0 and 1 are handled separately, reduce never
            // runs on an empty list.
            subtitleEmptyFilter.text = when (it.size) {
                0 -> ""
                1 -> "Žádný podnět není ve stavu ${it.first().name.toLowerCase()}."
                else -> "Žádný podnět není ve stavu ${it.subList(0, it.lastIndex).map { "${it.name.toLowerCase()}," }.reduce { acc, elem -> "$acc $elem" }} nebo ${it.last().name.toLowerCase()}."
            }
        })

        clearFilter.setOnClickListener {
            viewModel.clearSelectedSurveyStatesFilter()
        }

        // A manual pull asks the view model to load again; the spinner stops once a non-loading
        // result arrives.
        swipeRefresh.setOnRefreshListener { viewModel.retry(true) }
    }

    companion object {
        fun bindSurveyPreview(itemView: View, item: Survey, imageLoader: ImageLoader, bitmapCache: BitmapCache) {
            itemView.title.text = item.subcategory.name

            // A missing hex leaves the color null. A malformed hex makes Color.parseColor throw.
            val color = item.status.colorHex?.let { Color.parseColor(it) }
            val secondaryColor = item.status.secondaryColorHex?.let { Color.parseColor(it) }
            // Status indicator drawn in the status colors
            itemView.stateColor.setImageBitmap(
                bitmapCache.getBitmap(
                    R.drawable.circle_survey,
                    gradientStartColor = color,
                    gradientEndColor = secondaryColor,
                    layerId = R.id.outer_circle_survey
                )
            )

            itemView.description.text = item.surveyData.description

            // post queues the load on the view, so it runs after binding has returned.
            itemView.previewImage.post {
                val previewImage = itemView.previewImage
                val request = LoadRequestBuilder(previewImage.context)
                    .data(item.previewLink)
                    .target(previewImage)
                    .transformations(RoundedCornersTransformation(8.toPx().toFloat()))
                    .build()
                imageLoader.execute(request)
            }
        }
    }
}
