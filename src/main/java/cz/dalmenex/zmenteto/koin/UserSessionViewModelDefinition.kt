/*
 * Koin definition that constructs UserSessionViewModel from three dependencies, each resolved from
 * the container by its parameter type.
 */
package cz.dalmenex.zmenteto.koin

import cz.dalmenex.zmenteto.ui.UserSessionViewModel
import org.koin.core.definition.Definition

internal val UserSessionViewModelDefinition: Definition<UserSessionViewModel> = {
    UserSessionViewModel(
        get(),
        get(),
        get()
    )
}
