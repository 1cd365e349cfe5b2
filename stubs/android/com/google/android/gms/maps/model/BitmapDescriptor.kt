// Stand-in for Google Play services maps (not served to this build): a marker icon. The bitmap
// is null when the caller gave none; the map then draws a coloured dot.
package com.google.android.gms.maps.model

import android.graphics.Bitmap

class BitmapDescriptor internal constructor(val bitmap: Bitmap?)
