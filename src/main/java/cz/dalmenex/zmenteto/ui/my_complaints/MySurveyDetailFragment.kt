/*
 * Shows a single survey of the user: title, description, registration number, the first photo, a
 * list of its past and current statuses, and a fixed map with a colored marker. The fragment
 * passes the navigation argument's survey id to a shared view model and then renders each LiveData
 * stream the model exposes. Pull-to-refresh calls retry(true), and the spinner stops when the
 * survey stream leaves Loading. The MapView is set up in onCreateView and gets every later
 * lifecycle call from the overrides below. onMapReady waits for the map to load before it places
 * the camera and starts drawing the survey location.
 */
package cz.dalmenex.zmenteto.ui.my_complaints

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.navigation.findNavController
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.ImageLoader
import coil.request.LoadRequestBuilder
import coil.transform.RoundedCornersTransformation
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import cz.dalmenex.zmenteto.Conf
import cz.dalmenex.zmenteto.R
import cz.dalmenex.zmenteto.api.data.SurveyStatus
import cz.dalmenex.zmenteto.common.BitmapCache
import cz.dalmenex.zmenteto.common.inflate
import cz.dalmenex.zmenteto.common.invisible
import cz.dalmenex.zmenteto.common.show
import cz.dalmenex.zmenteto.common.toDDMMYYYY
import cz.dalmenex.zmenteto.common.toPx
import cz.dalmenex.zmenteto.repo.safe_api.ResultWrapper
import cz.dalmenex.zmenteto.ui.BaseLoadingFragment
import java.util.Date
import kotlin.properties.Delegates
import kotlinx.android.synthetic.main.fragment_my_survey_detail.*
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class MySurveyDetailFragment : BaseLoadingFragment(), OnMapReadyCallback {
    override val layoutId: Int = R.layout.fragment_my_survey_detail
    /**
     * Koin's sharedViewModel scopes the model to the hosting activity, so other fragments of that
     * activity that ask for it get the same instance.
     */
    override val viewModel by sharedViewModel<MySurveyDetailViewModel>()
    val args by navArgs<MySurveyDetailFragmentArgs>()
    /**
     * Stays null until onMapReady receives a map while the fragment still has a context.
     */
    private var googleMap: GoogleMap? = null
    val bitmapCache by inject<BitmapCache>()
    internal val imageLoader by inject<ImageLoader>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = super.onCreateView(inflater, container, savedInstanceState).apply {
        // The MapView must receive onCreate before getMapAsync. The overrides below forward the
        // rest of the fragment lifecycle to it.
        findViewById<MapView>(R.id.map)?.onCreate(savedInstanceState)
        findViewById<MapView>(R.id.map)?.getMapAsync(this@MySurveyDetailFragment)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The id is set before any observer is registered, so every stream below describes this
        // survey.
        viewModel.setSurveyId(args.surveyId)

        val processOfCompletionAdapter = ProcessOfCompletionAdapter()

        recyclerView.adapter = processOfCompletionAdapter
        recyclerView.layoutManager = LinearLayoutManager(context)

        viewModel.surveyStatusHistory.observe(viewLifecycleOwner, Observer {
            // Loading or failed results leave the rows that are already shown in place.
            if (it is ResultWrapper.Success) {
                processOfCompletionAdapter.history = it.value
            }
        })
        viewModel.surveyPictures.observe(viewLifecycleOwner, Observer {
            if (it is ResultWrapper.Success) {
                // Only the first picture is shown here; tapping it opens the gallery screen.
                val link = it.value.firstOrNull()?.link
                if (link != null) {
                    photo.show()

                    // Posting defers the load to a later main-thread message, after show() has
                    // made the view visible.
                    photo.post {
                        imageLoader.execute(
                            LoadRequestBuilder(photo.context)
                                .data(link)
                                .target(photo)
                                .apply {
                                    // The corner radius is 16 passed through toPx, so rounding
                                    // follows the screen density rather than raw pixels.
                                    transformations(RoundedCornersTransformation(16.toPx().toFloat()))
                                }
                                .build()
                        )
                    }
                } else photo.invisible()
            } else photo.invisible()
        })

        nav_back.setOnClickListener {
            it.findNavController().navigateUp()
        }
        viewModel.surveyTitle.observe(viewLifecycleOwner, Observer {
            title.text = it
        })
        viewModel.surveyDescription.observe(viewLifecycleOwner, Observer {
            description.text = it
        })
        swipeRefresh.setOnRefreshListener {
            viewModel.retry(true)
        }

        viewModel.survey.observe(viewLifecycleOwner, Observer {
            // The refresh spinner is stopped once a result, success or failure, has come.
            if (it !is ResultWrapper.Loading) {
                swipeRefresh.isRefreshing = false
            }
        })

        viewModel.surveyRegNum.observe(viewLifecycleOwner, Observer {
            surveyRegNum.text = it
        })

        // The navigation action carries no arguments, so the gallery has to find the survey
        // through other means, such as the shared view model.
        photo.setOnClickListener {
            val action =
                MySurveyDetailFragmentDirections.actionMySurveyDetailFragmentToMySurveyDetailPhotoGalleryFragment()
            it.findNavController().navigate(action)
        }
    }

    /**
     * A missing context means the fragment is no longer attached, so nothing is drawn.
     */
    override fun onMapReady(googleMap: GoogleMap?) {
        context ?: return
        googleMap ?: return
        this.googleMap = googleMap

        // With compass, toolbar and all gestures turned off, the map can only be changed by the
        // code below.
        googleMap.uiSettings.apply {
            this.isCompassEnabled = false
            this.isMapToolbarEnabled = false
            this.isAllGesturesEnabled = false
        }
        // newLatLngBounds with padding needs a map that has been laid out, so all camera moves
        // wait for this callback.
        googleMap.setOnMapLoadedCallback {

            googleMap.moveCamera(
                CameraUpdateFactory.newLatLngBounds(Conf.PRAGUE_MAP_BOUNDS, 4.toPx())
            )
            // LiveData gives a new observer its latest value, so a survey that loaded before the
            // map was ready is still drawn. Later refreshes move the camera and marker again.
            viewModel.survey.observe(viewLifecycleOwner, Observer {
                if (it !is ResultWrapper.Success) return@Observer
                val coordinates = it.value.surveyData.surveyDataGPS
                // For example, 50.08 and 14.42 become LatLng(50.08, 14.42), which is then shown at
                // street-level zoom 17.
                val surveyLocation = LatLng(coordinates.latitude.toDouble(), coordinates.longitude.toDouble())
                googleMap.moveCamera(
                    CameraUpdateFactory.newLatLngZoom(surveyLocation, 17f)
                )
                // Clearing first keeps a single marker on the map after each new survey result.
                googleMap.clear()
                googleMap.addMarker(
                    MarkerOptions().position(surveyLocation)
                        .icon(
                            BitmapDescriptorFactory.fromBitmap(
                                bitmapCache.getBitmap(
                                    R.drawable.circle_survey,
                                    gradientStartColor = it.value.status.colorHex?.let(Color::parseColor),
                                    gradientEndColor = it.value.status.secondaryColorHex?.let(Color::parseColor),
                                    layerId = R.id.outer_circle_survey
                                )
                            )
                        )
                )
            })

        }

        googleMap.setOnMapClickListener {

        }
    }

    override fun onResume() {
        super.onResume()
        map.onResume()
    }

    override fun onPause() {
        super.onPause()
        map.onPause()
    }

    override fun onStart() {
        super.onStart()
        map.onStart()
    }

    override fun onStop() {
        super.onStop()
        map.onStop()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        map?.onLowMemory()
    }

    override fun onDestroyView() {
        // The MapView is destroyed before super runs, while the view hierarchy still holds it.
        map.onDestroy()
        super.onDestroyView()
    }

    inner class ProcessOfCompletionAdapter :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * Every assignment calls notifyDataSetChanged, even one with an equal list, so all rows
         * are rebound.
         */
        var history: List<Pair<Date, SurveyStatus>> by Delegates.observable(emptyList()) { _, _, _ ->
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): RecyclerView.ViewHolder =
            when (viewType) {
                // View type 0 comes from getItemViewType for every entry except the last; 1 is
                // used for the last one.
                0 -> FormerStateViewHolder(
                    parent.inflate(
                        R.layout.item_survey_status_history_past
                    )
                )
                1 -> CurrentStateViewHolder(
                    parent.inflate(
                        R.layout.item_survey_status_history_current
                    )
                )
                else -> throw IllegalStateException("Unknown process of completion type.")
            }

        // The last history entry is the current state, all earlier ones are former states.
        override fun getItemViewType(position: Int): Int {
            // For example, a history of three entries has lastIndex 2, so positions 0 and 1 return
            // 0 (past layout) and position 2 returns 1. An empty list has lastIndex -1 and no
            // positions.
            return if (position == history.lastIndex) {
                1
            } else {
                0
            }
        }

        override fun getItemCount(): Int = history.size

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // Both holder classes implement BindableViewHolder, so this check only matters if
            // another holder type is added.
            if (holder is BindableViewHolder) {
                holder.bind(history[position], position, history.lastIndex)
            }
        }
    }

    /**
     * Each holder receives the dated status together with its position and the last index of the
     * history.
     */
    interface BindableViewHolder {
        fun bind(item: Pair<Date, SurveyStatus>, index: Int, lastIndex: Int)
    }

    private inner class CurrentStateViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView), BindableViewHolder {
        /**
         * The status icon is built with the same bitmapCache call as the map marker, so the
         * current-state circle uses the marker's gradient colors.
         */
        override fun bind(item: Pair<Date, SurveyStatus>, index: Int, lastIndex: Int) {

            val (time, status) = item
            itemView.findViewById<TextView>(R.id.stateOccuranceDate).text = time.toDDMMYYYY()
            itemView.findViewById<TextView>(R.id.stateName).text = status.name
            itemView.findViewById<ImageView>(R.id.checked).setImageBitmap(
                bitmapCache.getBitmap(
                    R.drawable.circle_survey,
                    gradientStartColor = status.colorHex?.let(Color::parseColor),
                    gradientEndColor = status.secondaryColorHex?.let(Color::parseColor),
                    layerId = R.id.outer_circle_survey
                )
            )

        }
    }

    private inner class FormerStateViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView), BindableViewHolder {
        /**
         * Past states show only their date and name, without a colored icon.
         */
        override fun bind(item: Pair<Date, SurveyStatus>, index: Int, lastIndex: Int) {

            val (time, status) = item
            itemView.findViewById<TextView>(R.id.stateOccuranceDate).text = time.toDDMMYYYY()
            itemView.findViewById<TextView>(R.id.stateName).text = status.name

        }
    }
}
