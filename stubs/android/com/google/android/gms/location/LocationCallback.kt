// Stand-in for Google Play services location (not served to this build): receives location
// updates. Open with an empty default, as the app overrides it and calls super.
package com.google.android.gms.location

open class LocationCallback {
    open fun onLocationResult(locationResult: LocationResult?) {}
}
