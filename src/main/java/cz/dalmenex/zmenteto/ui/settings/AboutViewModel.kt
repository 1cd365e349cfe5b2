/*
 * A ViewModel that only keeps the Repo it is given.
 */
package cz.dalmenex.zmenteto.ui.settings

import androidx.lifecycle.ViewModel
import cz.dalmenex.zmenteto.repo.Repo

class AboutViewModel(private val repo: Repo): ViewModel() {}
