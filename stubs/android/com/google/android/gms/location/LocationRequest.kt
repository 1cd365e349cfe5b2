// Stand-in for Google Play services location (not served to this build): how often updates are
// wanted. Only interval is used (as the GPS provider's minimum time); the rest is stored.
package com.google.android.gms.location

class LocationRequest {
    var interval = 0L
    var fastestInterval = 0L
    var priority = PRIORITY_HIGH_ACCURACY

    companion object {
        const val PRIORITY_HIGH_ACCURACY = 100
    }
}
