// Stand-in for Google Play services maps (not served to this build): makes marker icons.
package com.google.android.gms.maps.model

import android.graphics.Bitmap

object BitmapDescriptorFactory {
    /** The app passes a possibly null bitmap from its BitmapCache, so null is taken too. */
    @JvmStatic
    fun fromBitmap(bitmap: Bitmap?): BitmapDescriptor = BitmapDescriptor(bitmap)
}
