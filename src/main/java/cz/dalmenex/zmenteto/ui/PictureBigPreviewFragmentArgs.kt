/*
 * Carries the required picture Uri for the big preview screen to and from a navigation Bundle,
 * under the key "uri".
 */
package cz.dalmenex.zmenteto.ui

import android.net.Uri
import android.os.Bundle
import androidx.navigation.NavArgs

data class PictureBigPreviewFragmentArgs(
    val uri: Uri
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putParcelable("uri", this.uri)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): PictureBigPreviewFragmentArgs {
            // The class loader is set so that getParcelable can unparcel the Uri.
            bundle.classLoader = PictureBigPreviewFragmentArgs::class.java.classLoader
            // A missing key and a null value fail at different points: a missing key throws here,
            // and a null value throws when the args are built below.
            val __uri: Uri? = if (bundle.containsKey("uri")) bundle.getParcelable("uri") else
                throw IllegalArgumentException("Required argument \"uri\" is missing and does not have an android:defaultValue")
            return PictureBigPreviewFragmentArgs(__uri
                ?: throw IllegalArgumentException("Argument \"uri\" is marked as non-null but was passed a null value."))
        }
    }
}
