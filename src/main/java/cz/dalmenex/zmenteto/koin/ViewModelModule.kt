package cz.dalmenex.zmenteto.koin

import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.module.Module

/**
 * Function type (Module) -> Unit equals Module.() -> Unit, so this object can be passed directly
 * as a Koin module body.
 */
object ViewModelModule : (Module) -> Unit {

    override fun invoke(module: Module) {

        // Each viewModel factory builds a new instance per ViewModelStoreOwner, kept across
        // configuration changes. Each *ViewModelDefinition resolves the constructor's arguments.
        module.viewModel(definition = BasicFormViewModelDefinition)
        module.viewModel(definition = OfficeRatingViewModelDefinition)
        module.viewModel(definition = SettingsViewModelDefinition)
        module.viewModel(definition = UserSessionViewModelDefinition)
        module.viewModel(definition = MySurveysViewModelDefinition)
        module.viewModel(definition = NewComplaintViewModelDefinition)
        module.viewModel(definition = MySurveyDetailViewModelDefinition)
        module.viewModel(definition = AboutViewModelDefinition)

    }
}
