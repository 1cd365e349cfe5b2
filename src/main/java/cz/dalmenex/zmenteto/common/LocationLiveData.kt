/*
 * Process-wide LiveData of device location, built on the fused location provider. While an
 * observer is active, it seeds an empty value with the last known location and then receives
 * high-accuracy updates. When the last observer leaves, updates stop. The context from the first
 * getInstance call is kept for all callers.
 */
package cz.dalmenex.zmenteto.common

import android.content.Context
import android.location.Location
import androidx.lifecycle.LiveData
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices

/**
 *  LiveData class for updating location
 */
class LocationLiveData private constructor(context: Context) : LiveData<Location>() {

    companion object{

        @Volatile
        private var INSTANCE:LocationLiveData? = null

        fun getInstance(context: Context): LocationLiveData {
            // Double-checked locking: the volatile read skips the lock once the instance is set,
            // and the second check inside synchronized keeps two threads from each creating an
            // instance.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: LocationLiveData(context).also {
                    INSTANCE = it
                }
            }
        }
    }

    private var mFusedLocationClient: FusedLocationProviderClient? = null
    private var mLocationRequest : LocationRequest? = null

    init {
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context)
        createLocationRequest()
    }

    private val mLocationCallback: LocationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult?) {
            super.onLocationResult(locationResult)
            value = locationResult?.lastLocation
        }
    }

    private fun createLocationRequest() {
        mLocationRequest = LocationRequest().apply {
            // Updates arrive about every 10 s and never faster than every 5 s.
            interval = 10000
            fastestInterval = 5000
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        }
    }

    override fun onActive() {
        super.onActive()
        if (value == null) {
            mFusedLocationClient?.lastLocation?.addOnSuccessListener { location: Location? ->
                value = location
            }
        }
        // A null Looper delivers callbacks on the calling thread's looper. Here that is the main
        // thread where onActive runs, which setting value requires.
        mFusedLocationClient?.requestLocationUpdates(mLocationRequest,
                mLocationCallback,
                null /* Looper */)
    }

    override fun onInactive() {
        super.onInactive()
        mFusedLocationClient?.removeLocationUpdates(mLocationCallback)
    }

}
