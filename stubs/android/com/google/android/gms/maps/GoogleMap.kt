// Stand-in for Google Play services maps (not served to this build): the map behind a MapView.
// It keeps a camera (target and zoom) and a list of markers, and turns the MapView's drags and
// taps into camera moves and click callbacks. Screen positions use a plain linear scale of
// 360 / (256 * 2^zoom) degrees per pixel around the view centre, which shows the camera target.
package com.google.android.gms.maps

import android.graphics.PointF
import android.graphics.Rect
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import kotlin.math.hypot
import kotlin.math.pow

class GoogleMap internal constructor(private val view: MapView) {

    fun interface OnCameraMoveStartedListener {
        fun onCameraMoveStarted(reason: Int)

        companion object {
            const val REASON_GESTURE = 1
        }
    }

    fun interface OnCameraIdleListener {
        fun onCameraIdle()
    }

    fun interface OnMapClickListener {
        fun onMapClick(latLng: LatLng)
    }

    fun interface OnMarkerClickListener {
        fun onMarkerClick(marker: Marker?): Boolean
    }

    fun interface OnMapLoadedCallback {
        fun onMapLoaded()
    }

    private val markerList = mutableListOf<Marker>()
    private var cameraMoveStartedListener: OnCameraMoveStartedListener? = null
    private var cameraIdleListener: OnCameraIdleListener? = null
    private var mapClickListener: OnMapClickListener? = null
    private var markerClickListener: OnMarkerClickListener? = null
    private var mapLoadedCallback: OnMapLoadedCallback? = null

    /** The markers on the map, oldest first. */
    val markers: List<Marker>
        get() = markerList.toList()

    /** Starts at 0, 0 with a city-scale zoom, because framing bounds keeps the zoom. */
    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), 10f)
        private set

    val uiSettings = UiSettings()

    /** Stored only. The app both assigns the property and calls setMyLocationEnabled. */
    var isMyLocationEnabled = false
        @JvmName("setMyLocationEnabledValue") set

    /** Stored only: left, top, right and bottom as given to setPadding. */
    var padding = Rect()
        private set

    fun setMyLocationEnabled(enabled: Boolean) {
        isMyLocationEnabled = enabled
    }

    fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        padding = Rect(left, top, right, bottom)
    }

    fun moveCamera(update: CameraUpdate) {
        cameraPosition = update.applyTo(cameraPosition)
        view.invalidate()
    }

    /** Moves at once, like moveCamera, then reports the camera idle. */
    fun animateCamera(update: CameraUpdate) {
        moveCamera(update)
        cameraIdleListener?.onCameraIdle()
    }

    fun addMarker(options: MarkerOptions): Marker {
        val marker = Marker(requireNotNull(options.latLng) { "MarkerOptions needs a position" }, options.iconDescriptor)
        markerList.add(marker)
        view.invalidate()
        return marker
    }

    fun clear() {
        markerList.clear()
        view.invalidate()
    }

    fun setOnCameraMoveStartedListener(listener: OnCameraMoveStartedListener?) {
        cameraMoveStartedListener = listener
    }

    fun setOnCameraIdleListener(listener: OnCameraIdleListener?) {
        cameraIdleListener = listener
    }

    fun setOnMapClickListener(listener: OnMapClickListener?) {
        mapClickListener = listener
    }

    fun setOnMarkerClickListener(listener: OnMarkerClickListener?) {
        markerClickListener = listener
    }

    /** Called on the main looper once the MapView has a non-zero size (at once if it has one). */
    fun setOnMapLoadedCallback(callback: OnMapLoadedCallback?) {
        mapLoadedCallback = callback
        deliverMapLoaded()
    }

    internal fun deliverMapLoaded() {
        val callback = mapLoadedCallback ?: return
        if (view.width == 0 || view.height == 0) return
        mapLoadedCallback = null
        view.post { callback.onMapLoaded() }
    }

    internal fun startDrag() {
        if (!uiSettings.isAllGesturesEnabled) return
        cameraMoveStartedListener?.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_GESTURE)
    }

    /** The content follows the finger, so the camera moves the other way. */
    internal fun dragBy(dx: Float, dy: Float) {
        if (!uiSettings.isAllGesturesEnabled) return
        val target = cameraPosition.target
        val scale = degreesPerPixel()
        val latitude = (target.latitude + dy * scale).coerceIn(-85.0, 85.0)
        cameraPosition = CameraPosition(LatLng(latitude, wrap(target.longitude - dx * scale)), cameraPosition.zoom)
        view.invalidate()
    }

    internal fun endDrag() {
        if (!uiSettings.isAllGesturesEnabled) return
        cameraIdleListener?.onCameraIdle()
    }

    /** A tap within hitRadius of a marker clicks the nearest one, otherwise it clicks the map. */
    internal fun tap(x: Float, y: Float, hitRadius: Float) {
        val nearest = markerList
            .map { it to toScreen(it.position).let { p -> hypot(p.x - x, p.y - y) } }
            .filter { it.second <= hitRadius }
            .minByOrNull { it.second }
        if (nearest != null) {
            markerClickListener?.onMarkerClick(nearest.first)
        } else {
            val scale = degreesPerPixel()
            val target = cameraPosition.target
            val latitude = target.latitude - (y - view.height / 2f) * scale
            val longitude = target.longitude + (x - view.width / 2f) * scale
            mapClickListener?.onMapClick(LatLng(latitude, wrap(longitude)))
        }
    }

    internal fun toScreen(latLng: LatLng): PointF {
        val scale = degreesPerPixel()
        val target = cameraPosition.target
        return PointF(
            view.width / 2f + (wrap(latLng.longitude - target.longitude) / scale).toFloat(),
            view.height / 2f - ((latLng.latitude - target.latitude) / scale).toFloat()
        )
    }

    private fun degreesPerPixel(): Double = 360.0 / (256.0 * 2.0.pow(cameraPosition.zoom.toDouble()))

    private fun wrap(longitude: Double): Double = ((longitude + 180) % 360 + 360) % 360 - 180
}
