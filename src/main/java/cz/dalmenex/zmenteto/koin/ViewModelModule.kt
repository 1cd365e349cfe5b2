package cz.dalmenex.zmenteto.koin

import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.module.Module

/**
 * Function type (Module) -> Unit equals Module.() -> Unit, so this object can be passed directly
 * as a Koin module body.
 */
object ViewModelModule : (Module) -> Unit {

    override fun invoke(definition: Module) {

        // Each viewModel factory builds a new instance per ViewModelStoreOwner, kept across
        // configuration changes. Each *ViewModelDefinition resolves the constructor's arguments.
        definition.viewModel(definition = BasicFormViewModelDefinition)
        definition.viewModel(definition = OfficeRatingViewModelDefinition)
        definition.viewModel(definition = SettingsViewModelDefinition)
        definition.viewModel(definition = UserSessionViewModelDefinition)
        definition.viewModel(definition = MySurveysViewModelDefinition)
        definition.viewModel(definition = NewComplaintViewModelDefinition)
        definition.viewModel(definition = MySurveyDetailViewModelDefinition)
        definition.viewModel(definition = AboutViewModelDefinition)

    }
}
