package cz.dalmenex.zmenteto.ui.settings

import androidx.lifecycle.ViewModel

/**
 * Holds no state yet; the about screen shares it through the activity scope.
 */
class SettingsViewModel : ViewModel()
