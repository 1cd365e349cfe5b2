// Stand-in for Google Play services location (not served to this build): one location update.
package com.google.android.gms.location

import android.location.Location

class LocationResult(val lastLocation: Location?)
