/*
 * Koin definition that builds MySurveysViewModel, looking up both constructor arguments in the
 * container by their parameter types.
 */
package cz.dalmenex.zmenteto.koin

import cz.dalmenex.zmenteto.ui.my_complaints.MySurveysViewModel
import org.koin.core.definition.Definition

internal val MySurveysViewModelDefinition: Definition<MySurveysViewModel> = { MySurveysViewModel(get(), get()) }
