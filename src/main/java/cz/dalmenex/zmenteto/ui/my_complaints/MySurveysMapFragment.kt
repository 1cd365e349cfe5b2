/*
 * Shows the user's surveys as markers on a Google map and previews a tapped survey in a bottom
 * sheet. The MapView is created in onCreateView, and its onMapReady callback does the wiring: once
 * the view is laid out it fits the camera to Conf.PRAGUE_MAP_BOUNDS, then it observes the shared
 * MySurveysViewModel for survey bounds, filtered surveys and map top padding. Each marker carries
 * its Feature as its tag, and the marker click listener reads that tag to fill the sheet and to
 * link to the detail screen. The fragment's lifecycle callbacks are forwarded to the MapView,
 * which needs its host to do this.
 */
package cz.dalmenex.zmenteto.ui.my_complaints

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.navigation.findNavController

import coil.ImageLoader

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.bottomsheet.BottomSheetBehavior

import cz.dalmenex.zmenteto.Conf
import cz.dalmenex.zmenteto.R
import cz.dalmenex.zmenteto.api.data.Feature
import cz.dalmenex.zmenteto.api.data.FeatureCollection
import cz.dalmenex.zmenteto.common.BitmapCache
import cz.dalmenex.zmenteto.common.toPx
import cz.dalmenex.zmenteto.repo.safe_api.ResultWrapper
import cz.dalmenex.zmenteto.ui.BaseFragment
import cz.dalmenex.zmenteto.ui.GradientTextAppButton
import cz.dalmenex.zmenteto.ui.UserSessionViewModel

import org.koin.android.ext.android.get
import org.koin.androidx.viewmodel.ext.android.getSharedViewModel

import timber.log.Timber

class MySurveysMapFragment : BaseFragment(), OnMapReadyCallback {
    override val layoutId: Int = R.layout.fragment_my_surveys_map
    /**
     * Koin's getSharedViewModel scopes the view model to the host activity, so other fragments
     * that use it see the same surveys. LazyThreadSafetyMode.NONE skips locking, so the first read
     * must happen on a single thread.
     */
    private val viewModel: MySurveysViewModel by lazy(LazyThreadSafetyMode.NONE) {
        getSharedViewModel<MySurveysViewModel>()
    }
    private val userSessionViewModel: UserSessionViewModel by lazy(LazyThreadSafetyMode.NONE) {
        getSharedViewModel<UserSessionViewModel>()
    }
    private val bitmapCache: BitmapCache by lazy(LazyThreadSafetyMode.NONE) {
        get<BitmapCache>()
    }
    private val imageLoader: ImageLoader by lazy(LazyThreadSafetyMode.NONE) {
        get<ImageLoader>()
    }
    /**
     * Stays null until onMapReady, so calls made through googleMap?. before then do nothing.
     */
    private var googleMap: GoogleMap? = null
    /**
     * Kept so animateCameraToBounds can detach this observer after the first bounds value arrives.
     */
    private var surveyBoundsObserver: Observer<LatLngBounds>? = null
    /**
     * Set in onViewCreated and read by the marker and map click listeners.
     */
    lateinit var bottomSheetBehavior: BottomSheetBehavior<LinearLayout>
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        // The MapView must get onCreate with the saved state before getMapAsync, which delivers
        // onMapReady later.
        view.findViewById<MapView>(R.id.mapView)?.onCreate(savedInstanceState)
        view.findViewById<MapView>(R.id.mapView)?.getMapAsync(this)
        return view
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Starts hidden. A marker tap expands it and a tap on empty map hides it again.
        bottomSheetBehavior = BottomSheetBehavior.from(requireView().findViewById(R.id.surveyPeekBottomSheet))
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
    }
    override fun onMapReady(gmap: GoogleMap?) {
        gmap?.let { map ->
            this.googleMap = map
            map.uiSettings.apply {
                isMyLocationButtonEnabled = false
                isZoomControlsEnabled = false
            }
            // The my-location layer is turned on only when fine location is granted, because
            // enabling it without the permission throws a SecurityException.
            map.isMyLocationEnabled = ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            // Wait for render
            requireView().findViewById<MapView>(R.id.mapView).viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // Removing the listener first makes the initial camera fit run only once. The
                    // MapView's width and height are zero until layout, so reading them here gives
                    // the real size for newLatLngBounds.
                    requireView().findViewById<MapView>(R.id.mapView).viewTreeObserver.removeOnGlobalLayoutListener(this)
                    val width = requireView().findViewById<MapView>(R.id.mapView).width
                    val height = requireView().findViewById<MapView>(R.id.mapView).height
                    map.moveCamera(CameraUpdateFactory.newLatLngBounds(Conf.PRAGUE_MAP_BOUNDS, width, height, 4.toPx()))
                }
            })
            map.setOnMarkerClickListener(object : GoogleMap.OnMarkerClickListener {
                override fun onMarkerClick(marker: Marker?): Boolean {
                    Timber.d(marker?.tag.toString())
                    // The tag is the Feature stored on this marker when the markers were built
                    // from the filtered surveys.
                    val feature = (marker?.tag as Feature)
                    feature?.let { f ->
                        MySurveysListFragment.bindSurveyPreview(
                            requireView().findViewById(R.id.surveyPeekBottomSheet),
                            feature.survey,
                            imageLoader,
                            bitmapCache
                        )
                        // Runs after bindSurveyPreview has filled the sheet, and lets the
                        // description wrap to at most three lines in the map preview.
                        requireView().findViewById<LinearLayout>(R.id.surveyPeekBottomSheet).findViewById<TextView>(R.id.description)
                            .apply {
                                setSingleLine(false)
                                maxLines = 3
                            }
                        // The click listener is replaced on every marker tap, so the button always
                        // opens the survey id of the marker tapped last.
                        requireView().findViewById<LinearLayout>(R.id.surveyPeekBottomSheet)
                            .findViewById<GradientTextAppButton>(R.id.detail).setOnClickListener(
                            object : View.OnClickListener {
                                override fun onClick(v: View) {
                                    val action = MySurveysFragmentDirections.actionNavigationMySurveysToMySurveyDetailFragment(
                                        f.survey.id
                                    )
                                    v.findNavController()
                                        .navigate(action)
                                }
                            })
                        bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
                    }
                    // Returning true consumes the tap, which stops the map's default marker
                    // behaviour of showing an info window and centring the camera.
                    return true
                }
            })
            map.setOnMapClickListener(object : GoogleMap.OnMapClickListener {
                override fun onMapClick(latLng: LatLng) {
                    bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
                }
            })

            // The first bounds emission animates the camera, and animateCameraToBounds then
            // removes this observer.
            val boundsObserver = Observer<LatLngBounds> { animateCameraToBounds(it) }
            this.surveyBoundsObserver = boundsObserver
            // Bound to viewLifecycleOwner, so the observer is dropped when the fragment's view is
            // destroyed.
            viewModel.getSurveysBounds().observe(viewLifecycleOwner, boundsObserver)

            viewModel.getFilteredSurveys().observe(viewLifecycleOwner, object : Observer<ResultWrapper<FeatureCollection>> {
                override fun onChanged(result: ResultWrapper<FeatureCollection>?) {
                    when(result) {
                        is ResultWrapper.Success -> {
                            val features = result.value.features
                            // The coordinates list keeps the order of features, so an index pairs
                            // each position with its feature. GeoJSON gives [longitude, latitude],
                            // so the last value becomes latitude and the first becomes longitude.
                            val coordinates = result.value.features.map { LatLng(it.geometry.coordinates.last().toDouble(), it.geometry.coordinates.first().toDouble()) }
                            // Every Success replaces the whole marker set. Any other result leaves
                            // the markers already on the map untouched.
                            googleMap?.clear()
                            // The index pairs each position with features[index] for the icon
                            // colours and the tag.
                            coordinates.forEachIndexed { index, latLng ->
                                val marker = googleMap?.addMarker(MarkerOptions().position(latLng).icon(
                                    BitmapDescriptorFactory.fromBitmap(
                                        bitmapCache.getBitmap(R.drawable.circle_survey,
                                            gradientStartColor = features[index].survey.status.colorHex?.let { Color.parseColor(it) },
                                            gradientEndColor = features[index].survey.status.secondaryColorHex?.let { Color.parseColor(it) }, layerId = R.id.outer_circle_survey)
                                    )
                                ))
                                // The marker click listener reads this Feature back through
                                // marker.tag.
                                marker?.tag = features[index]
                            }
                        }
                        else -> { }
                    }
                }

            })
            // Padding shifts the map's visible area and the camera targets below whatever covers
            // the top of the map.
            viewModel.getMapTopPadding().observe(viewLifecycleOwner, object : Observer<Int> {
                override fun onChanged(topPadding: Int) {
                    // 48 is added to the top padding on every update. For example, 100 gives a
                    // top padding of 148.
                    googleMap?.setPadding(0, topPadding + 48, 0, 0)
                }
            })
        }
    }

    fun animateCameraToBounds(bounds: LatLngBounds) {
        // 48 is the padding in pixels around the bounds. Removing the observer means only the
        // first bounds value moves the camera, while later direct calls still animate it.
        googleMap?.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 48))
        surveyBoundsObserver?.let { viewModel.getSurveysBounds().removeObserver(it) }
    }
    override fun onResume() {
        super.onResume()
        // MapView needs each host lifecycle event forwarded to it. These overrides do that after
        // the fragment's own handling.
        requireView().findViewById<MapView>(R.id.mapView).onResume()
    }
    override fun onPause() {
        super.onPause()
        requireView().findViewById<MapView>(R.id.mapView).onPause()

    }
    override fun onStart() {
        super.onStart()
        requireView().findViewById<MapView>(R.id.mapView).onStart()
    }
    override fun onStop() {
        super.onStop()
        requireView().findViewById<MapView>(R.id.mapView).onStop()
    }
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Uses view? instead of requireView, since state can be saved when the fragment has no
        // view.
        view?.findViewById<MapView>(R.id.mapView)?.onSaveInstanceState(outState)
    }
    override fun onDestroyView() {
        // The MapView is destroyed before super.onDestroyView, while the view still exists for the
        // lookup.
        requireView().findViewById<MapView>(R.id.mapView).onDestroy()
        super.onDestroyView()
    }
    override fun onLowMemory() {
        super.onLowMemory()
        // Passes the low-memory signal on so the MapView can release its resources.
        requireView().findViewById<MapView>(R.id.mapView).onLowMemory()
    }
}
