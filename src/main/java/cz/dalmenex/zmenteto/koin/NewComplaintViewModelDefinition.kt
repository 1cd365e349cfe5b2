/*
 * Koin definition that constructs NewComplaintViewModel with no arguments, so it needs no other
 * registered dependency.
 */
package cz.dalmenex.zmenteto.koin

import cz.dalmenex.zmenteto.ui.new_complaint.NewComplaintViewModel
import org.koin.core.definition.Definition

internal val NewComplaintViewModelDefinition: Definition<NewComplaintViewModel> = { NewComplaintViewModel() }
