/*
 * Koin definition that constructs BasicFormViewModel when its scope resolves it.
 */
package cz.dalmenex.zmenteto.koin

import cz.dalmenex.zmenteto.ui.new_complaint.basic_form.BasicFormViewModel
import org.koin.android.ext.koin.androidApplication
import org.koin.core.definition.Definition

/**
 * Each get() infers its type from the constructor parameter in that position, and
 * androidApplication() needs Koin to have been started with an Android context.
 */
internal val BasicFormViewModelDefinition: Definition<BasicFormViewModel> = {
    BasicFormViewModel(get(), androidApplication(), get(), get())
}
