/*
 * Koin definition that builds MySurveyDetailViewModel, looking up its single constructor argument
 * in the container by type.
 */
package cz.dalmenex.zmenteto.koin

import cz.dalmenex.zmenteto.ui.my_complaints.MySurveyDetailViewModel
import org.koin.core.definition.Definition

internal val MySurveyDetailViewModelDefinition: Definition<MySurveyDetailViewModel> = { MySurveyDetailViewModel(get()) }
