package cz.dalmenex.zmenteto.ui.new_complaint.basic_form

import androidx.annotation.LayoutRes
import cz.dalmenex.zmenteto.R

/**
 * Adds only its layout to BaseBasicFormFragment.
 */
class PicturePickerFragment : BaseBasicFormFragment() {
    @LayoutRes
    override val layoutId: Int = R.layout.fragment_picture_picker
}
