/*
 * Koin definition that creates SettingsViewModel with no constructor arguments, so nothing needs
 * resolving.
 */
package cz.dalmenex.zmenteto.koin

import cz.dalmenex.zmenteto.ui.settings.SettingsViewModel
import org.koin.core.definition.Definition

internal val SettingsViewModelDefinition: Definition<SettingsViewModel> = { SettingsViewModel() }
