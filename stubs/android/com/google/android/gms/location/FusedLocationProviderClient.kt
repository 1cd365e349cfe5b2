// Stand-in for Google Play services location (not served to this build): answers from Android's
// LocationManager. Updates come from the GPS provider; a missing permission or provider only
// means no location, as it is logged and otherwise ignored.
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import android.util.Log
import com.google.android.gms.tasks.Task

class FusedLocationProviderClient internal constructor(context: Context) {
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val listeners = HashMap<LocationCallback, LocationListener>()

    /** The GPS provider's last known location, else the newest of the enabled providers'. */
    val lastLocation: Task<Location?>
        get() {
            val location = try {
                locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                    ?: locationManager.getProviders(true)
                        .mapNotNull { locationManager.getLastKnownLocation(it) }
                        .maxByOrNull { it.time }
            } catch (e: SecurityException) {
                null
            }
            return Task(location)
        }

    /** A null looper means the main looper. Registering a callback again replaces it. */
    fun requestLocationUpdates(request: LocationRequest?, callback: LocationCallback, looper: Looper?) {
        removeLocationUpdates(callback)
        val listener = LocationListener { callback.onLocationResult(LocationResult(it)) }
        try {
            locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                request?.interval ?: 0L,
                0f,
                listener,
                looper ?: Looper.getMainLooper()
            )
            listeners[callback] = listener
        } catch (e: SecurityException) {
            Log.w(TAG, "No location permission, so no location updates", e)
        } catch (e: IllegalArgumentException) {
            Log.w(TAG, "No GPS provider, so no location updates", e)
        }
    }

    fun removeLocationUpdates(callback: LocationCallback) {
        listeners.remove(callback)?.let { locationManager.removeUpdates(it) }
    }

    private companion object {
        const val TAG = "FusedLocation"
    }
}
