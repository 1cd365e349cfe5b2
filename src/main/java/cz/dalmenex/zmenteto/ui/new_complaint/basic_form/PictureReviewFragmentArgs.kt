/*
 * Holds the single required photo URI passed to the review screen. toBundle writes it to a Bundle
 * under the key "uri", and fromBundle reads it back from that key. Reading fails with
 * IllegalArgumentException when the key is missing or its value is null, so a built instance
 * always has a non-null uri.
 */
package cz.dalmenex.zmenteto.ui.new_complaint.basic_form

import android.net.Uri
import android.os.Bundle
import android.os.Parcelable

import androidx.navigation.NavArgs

import java.io.Serializable

data class PictureReviewFragmentArgs(
    val uri: Uri
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        // android.net.Uri implements Parcelable, so this first branch is the one taken. The
        // Serializable and exception branches cover types that are not Parcelable.
        if (Parcelable::class.java.isAssignableFrom(Uri::class.java)) {
            result.putParcelable("uri", this.uri as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(Uri::class.java)) {
            result.putSerializable("uri", this.uri as Serializable)
        } else {
            throw UnsupportedOperationException(Uri::class.java.name +
                    " must implement Parcelable or Serializable or must be an Enum.")
        }
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): PictureReviewFragmentArgs {
            // The class loader is set before reading so that the parcelled Uri can be unmarshalled
            // with the app's classes.
            bundle.classLoader = PictureReviewFragmentArgs::class.java.classLoader
            val __uri : Uri?
            if (bundle.containsKey("uri")) {
                if (Parcelable::class.java.isAssignableFrom(Uri::class.java) ||
                        Serializable::class.java.isAssignableFrom(Uri::class.java)) {
                    // A stored value of another type fails this cast with ClassCastException
                    // rather than returning null.
                    __uri = bundle.get("uri") as Uri?
                } else {
                    throw UnsupportedOperationException(Uri::class.java.name +
                            " must implement Parcelable or Serializable or must be an Enum.")
                }
                // This separates a key that is present but holds null from the missing-key case
                // handled below.
                if (__uri == null) {
                    throw IllegalArgumentException("Argument \"uri\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"uri\" is missing and does not have an android:defaultValue")
            }
            return PictureReviewFragmentArgs(__uri)
        }
    }
}
