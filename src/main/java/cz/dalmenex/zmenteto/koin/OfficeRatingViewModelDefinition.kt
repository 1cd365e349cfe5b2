/*
 * Koin definition that creates OfficeRatingViewModel from the Android Application Koin was started
 * with, plus one dependency resolved by type.
 */
package cz.dalmenex.zmenteto.koin

import cz.dalmenex.zmenteto.ui.new_complaint.office_survey.OfficeRatingViewModel
import org.koin.android.ext.koin.androidApplication
import org.koin.core.definition.Definition

internal val OfficeRatingViewModelDefinition: Definition<OfficeRatingViewModel> = {
    OfficeRatingViewModel(androidApplication(), get())
}
