/*
 * Holds no state, and Koin supplies it to the new-complaint fragment.
 */
package cz.dalmenex.zmenteto.ui.new_complaint

import androidx.lifecycle.ViewModel

class NewComplaintViewModel : ViewModel()
