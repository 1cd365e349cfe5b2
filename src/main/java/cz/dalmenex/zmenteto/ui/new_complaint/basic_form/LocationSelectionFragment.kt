/*
 * Lets the user pick a complaint location on a Google map and stores it in the shared form view
 * model. The map arrives through getMapAsync into onMapReady, which sets padding, listeners and
 * the starting camera. Until then googleMap is null and camera moves are skipped. Location
 * permission is requested with Dexter, and view-model LiveData for the selected and current
 * location drive camera animations and the my-location button. isMovedByUser decides whether
 * confirm takes the camera center or the last location the code moved the camera to, and the
 * MapView gets each fragment lifecycle call forwarded.
 */
package cz.dalmenex.zmenteto.ui.new_complaint.basic_form

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.navigation.findNavController
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.card.MaterialCardView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener
import cz.dalmenex.zmenteto.Conf
import cz.dalmenex.zmenteto.R
import cz.dalmenex.zmenteto.common.format
import cz.dalmenex.zmenteto.common.showIf
import cz.dalmenex.zmenteto.common.toPx
import cz.dalmenex.zmenteto.ui.GradientTextAppButton

class LocationSelectionFragment : BaseBasicFormFragment(),OnMapReadyCallback {
    /**
     * Null until onMapReady; each use either checks for null or goes through animateToLocation,
     * which returns early without a map.
     */
    var googleMap: GoogleMap? = null
    /**
     * Set to true when a camera move starts from a touch gesture, and reset to false whenever
     * animateToLocation moves the camera. While true, confirm uses the camera center instead of
     * lastSelectedLocation.
     */
    private var isMovedByUser = false
    @LayoutRes
    override val layoutId: Int = R.layout.fragment_location_selection

    /**
     * Last value passed to animateToLocation while the map existed, possibly null; confirm falls
     * back to it when the user hasn't dragged the map.
     */
    private var lastSelectedLocation: LatLng? = null

    /**
     * Kept as a field so the same instance can be removed after a gesture and in onResume.
     */
    private val selectedLocationObserver = Observer<LatLng?> {
        animateToLocation(googleMap, it)
    }

    /**
     * Shows the my-location button only when a current location is known, and rebinds its click to
     * that value each time the location changes; a null value hides the button.
     */
    private val currentLocationObserver = Observer<LatLng?> { currentLocation ->
        requireView().findViewById<FloatingActionButton>(R.id.my_location)
            .showIf(currentLocation != null)
        requireView().findViewById<FloatingActionButton>(R.id.my_location).setOnClickListener {
            animateToLocation(googleMap, currentLocation)
        }
    }

    /**
     * With no map this returns before touching any state. A null location still clears
     * lastSelectedLocation but leaves the camera and isMovedByUser as they are; otherwise the
     * camera animates to zoom level 18 and the move counts as not made by the user.
     */
    private fun animateToLocation(googleMap: GoogleMap?, location: LatLng?) {
        googleMap ?: return
        lastSelectedLocation = location
        location?.let {
            isMovedByUser = false
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(it, 18f))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // MapView gets onCreate with the saved state before getMapAsync, which later calls
        // onMapReady on the main thread.
        requireView().findViewById<MapView>(R.id.mapView)?.onCreate(savedInstanceState)
        requireView().findViewById<MapView>(R.id.mapView)?.getMapAsync(this)


        // Example: if selectedLocation animated the camera to A and the user never dragged, A is
        // saved even if the animation hasn't finished; after a drag to B, the camera center B is
        // saved. If the chosen value is null, for example with nothing selected and no drag, the
        // click does nothing.
        requireView().findViewById<GradientTextAppButton>(R.id.confirm).setOnClickListener { clickedView ->
            var selectedLocation =
                googleMap?.cameraPosition?.target
            if(!isMovedByUser){
                selectedLocation = lastSelectedLocation
            }
            selectedLocation?.let {
                viewModel.setPosition(it)


                val directions =
                    LocationSelectionFragmentDirections.actionLocationSelectionFragmentToFormFragment()

                // Return to the form if it is already on the back stack, otherwise open it
                try {

                    // getBackStackEntry throws IllegalArgumentException when basicFormFragment
                    // isn't on the back stack, which sends control to navigate below.
                    clickedView.findNavController().getBackStackEntry(R.id.basicFormFragment);
                    clickedView.findNavController().popBackStack()
                } catch (e: IllegalArgumentException) {
                    clickedView.findNavController().navigate(directions)
                }

            }

        }

        // Shows whatever address text the view model publishes for the viewport.
        viewModel.viewportAddress.observe(viewLifecycleOwner, Observer<String> { address ->
            requireView().findViewById<TextView>(R.id.location_address).text = address
        })

        // The request runs only when permission is missing; when it is already granted, the
        // observers come from onResume alone.
        if (ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            Dexter.withActivity(requireActivity())
                .withPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                .withListener(object : PermissionListener {
                    // googleMap may still be null here if the map isn't ready; onMapReady then
                    // enables the location layer itself after rechecking the permission.
                    override fun onPermissionGranted(response: PermissionGrantedResponse?) {
                        if (googleMap != null) {
                            googleMap!!.setMyLocationEnabled(true);
                        }
                        viewModel.selectedLocation.observe(
                            viewLifecycleOwner,
                            selectedLocationObserver
                        )
                        viewModel.currentLocation.observe(
                            viewLifecycleOwner,
                            currentLocationObserver
                        )
                    }

                    override fun onPermissionRationaleShouldBeShown(
                        permission: PermissionRequest?,
                        token: PermissionToken?
                    ) {
                        // Goes straight on to the system dialog without showing an explanation,
                        // and hides the my-location button meanwhile.
                        token?.continuePermissionRequest()
                        requireView().findViewById<FloatingActionButton>(R.id.my_location)?.hide()
                    }

                    override fun onPermissionDenied(response: PermissionDeniedResponse?) {
                        requireView().findViewById<FloatingActionButton>(R.id.my_location)?.hide()
                    }

                }).check()
        }

    }

    /**
     * Delegates unchanged to the base class.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onMapReady(googleMap: GoogleMap?) {
        googleMap ?: return
        this.googleMap = googleMap
        val uiSettings = googleMap.uiSettings
        // Built-in my-location and zoom buttons are turned off; the layout's my_location
        // FloatingActionButton handles moving to the current location.
        uiSettings.isMyLocationButtonEnabled = false
        uiSettings.isZoomControlsEnabled = false

        // Bottom padding is the confirm card height plus its bottom margin, e.g. 120 px + 16 px =
        // 136 px, so the camera target is centred in the area above the card. Without
        // MarginLayoutParams the margin counts as 0.
        val confirmCard = requireView().findViewById<MaterialCardView>(R.id.confirm_card)
        if (confirmCard != null) {
            val height = confirmCard.height
            val params = confirmCard.layoutParams as? ViewGroup.MarginLayoutParams
            val margin = params?.bottomMargin ?: 0
            googleMap.setPadding(0, 0, 0, height + margin)
        }

        // Checked again here because the permission callback may have run before the map existed.
        googleMap.setMyLocationEnabled(
            ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED)

        googleMap.setOnCameraMoveStartedListener {
            // Only gestures count; animateCamera calls leave isMovedByUser false. Detaching stops
            // later selectedLocation updates from pulling the camera off the user's choice.
            if(it == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE){
                isMovedByUser = true
                viewModel.selectedLocation.removeObserver(selectedLocationObserver)
            }
        }

        // Runs when any camera movement settles, gesture or animation, and reports the center both
        // as coordinate text and to the view model.
        googleMap.setOnCameraIdleListener {
            googleMap.cameraPosition?.target?.let {
                val locationCoordinates =
                    requireView().findViewById<TextView>(R.id.location_coordinates)
                if (locationCoordinates != null) {
                    locationCoordinates.text =
                        "${it.latitude.format(6)}, ${it.longitude.format(6)}"
                }
                viewModel.setViewportCenterLocation(it)
            }
        }
        // Starts framed on Conf.PRAGUE_MAP_BOUNDS with 4.toPx() of edge padding, then goes to a
        // location that was already selected before the map was ready.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(Conf.PRAGUE_MAP_BOUNDS, 4.toPx()))
        animateToLocation(googleMap, viewModel.selectedLocation.value)
    }

    override fun onResume() {
        super.onResume()

        // MapView needs every lifecycle call forwarded, as here and in onStart, onPause, onStop,
        // onLowMemory, onSaveInstanceState and onDestroyView.
        requireView().findViewById<MapView>(R.id.mapView).onResume()
        // Removing first keeps a single registration, since onPermissionGranted may have added
        // them too. After a gesture selectedLocationObserver stays off, so the spot the user
        // chose is kept.
        viewModel.currentLocation.removeObserver(currentLocationObserver)
        viewModel.selectedLocation.removeObserver(selectedLocationObserver)
        if (!isMovedByUser) {
            viewModel.selectedLocation.observe(
                viewLifecycleOwner,
                selectedLocationObserver
            )
        }
        viewModel.currentLocation.observe(
            viewLifecycleOwner,
            currentLocationObserver
        )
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
        // view can be null at this point, so the safe call skips forwarding state when the view is
        // gone.
        view?.findViewById<MapView>(R.id.mapView)?.onSaveInstanceState(outState)
    }

    override fun onDestroyView() {
        // Forwarded before super so requireView still returns the view.
        requireView().findViewById<MapView>(R.id.mapView).onDestroy()
        super.onDestroyView()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        requireView().findViewById<MapView>(R.id.mapView).onLowMemory()
    }
}
