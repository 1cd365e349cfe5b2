package cz.dalmenex.zmenteto.koin

import cz.dalmenex.zmenteto.ui.UserSessionViewModel
import cz.dalmenex.zmenteto.ui.my_complaints.MySurveyDetailViewModel
import cz.dalmenex.zmenteto.ui.my_complaints.MySurveysViewModel
import cz.dalmenex.zmenteto.ui.new_complaint.NewComplaintViewModel
import cz.dalmenex.zmenteto.ui.new_complaint.basic_form.BasicFormViewModel
import cz.dalmenex.zmenteto.ui.new_complaint.office_survey.OfficeRatingViewModel
import cz.dalmenex.zmenteto.ui.settings.AboutViewModel
import cz.dalmenex.zmenteto.ui.settings.SettingsViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.module.Module

/**
 * Function type (Module) -> Unit equals Module.() -> Unit, so this object can be passed directly
 * as a Koin module body.
 */
object ViewModelModule : (Module) -> Unit {

    override fun invoke(definition: Module) {

        // Each viewModel factory builds a new instance per ViewModelStoreOwner, kept across
        // configuration changes. Constructors take no arguments, so no dependencies are resolved
        // here.
        definition.viewModel { BasicFormViewModel() }
        definition.viewModel { OfficeRatingViewModel() }
        definition.viewModel { SettingsViewModel() }
        definition.viewModel { UserSessionViewModel() }
        definition.viewModel { MySurveysViewModel() }
        definition.viewModel { NewComplaintViewModel() }
        definition.viewModel { MySurveyDetailViewModel() }
        definition.viewModel { AboutViewModel() }

    }
}
