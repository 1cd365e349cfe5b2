package cz.dalmenex.zmenteto.ui.new_complaint.basic_form

import android.os.Bundle
import androidx.navigation.NavArgs
import cz.dalmenex.zmenteto.repo.model.InternalCategory

/**
 * category is given only when the capture starts a new form; capturing another photo passes none.
 */
data class PictureCaptureFragmentArgs(
    val category: InternalCategory? = null
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putSerializable("category", this.category)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): PictureCaptureFragmentArgs {
            bundle.classLoader = PictureCaptureFragmentArgs::class.java.classLoader
            return PictureCaptureFragmentArgs(bundle.getSerializable("category") as InternalCategory?)
        }
    }
}
