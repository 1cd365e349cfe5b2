/*
 * Koin definition that builds AboutViewModel, resolving its one constructor argument from the
 * container.
 */
package cz.dalmenex.zmenteto.koin

import cz.dalmenex.zmenteto.ui.settings.AboutViewModel
import org.koin.core.definition.Definition

internal val AboutViewModelDefinition: Definition<AboutViewModel> = { AboutViewModel(get()) }
