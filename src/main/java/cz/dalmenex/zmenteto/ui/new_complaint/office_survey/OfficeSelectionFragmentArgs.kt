/*
 * Carries an optional office id and counter id into the office selection screen, storing them in a
 * Bundle under the keys "officeId" and "counterId". fromBundle reverses toBundle, so both must
 * keep the same key names.
 */
package cz.dalmenex.zmenteto.ui.new_complaint.office_survey

import android.os.Bundle
import androidx.navigation.NavArgs

data class OfficeSelectionFragmentArgs(
        val officeId: String? = null,
        val counterId: String? = null
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putString("officeId", this.officeId)
        result.putString("counterId", this.counterId)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): OfficeSelectionFragmentArgs {
            bundle.classLoader = OfficeSelectionFragmentArgs::class.java.classLoader
            val __officeId : String?
            if (bundle.containsKey("officeId")) {
                __officeId = bundle.getString("officeId")
            } else {
                __officeId = null
            }
            val __counterId : String?
            if (bundle.containsKey("counterId")) {
                __counterId = bundle.getString("counterId")
            } else {
                __counterId = null
            }
            return OfficeSelectionFragmentArgs(__officeId, __counterId)
        }
    }
}
