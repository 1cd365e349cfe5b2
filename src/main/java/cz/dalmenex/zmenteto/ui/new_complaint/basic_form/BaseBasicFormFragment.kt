/*
 * Gives basic-form fragments one lazily fetched BasicFormViewModel shared through the host, so
 * sibling screens read and write the same form state.
 */
package cz.dalmenex.zmenteto.ui.new_complaint.basic_form

import cz.dalmenex.zmenteto.ui.BaseFragment
import kotlin.LazyThreadSafetyMode
import org.koin.androidx.viewmodel.ext.android.getSharedViewModel

abstract class BaseBasicFormFragment : BaseFragment() {

    val viewModel by lazy(LazyThreadSafetyMode.NONE) {
        getSharedViewModel<BasicFormViewModel>()
    }

}
