/*
 * Names form types by numeric id, with an optional Fragment class to show.
 */
package cz.dalmenex.zmenteto.repo.model

import androidx.fragment.app.Fragment

enum class InternalFormType (
    val id: Int,
    val fragment: Class<out Fragment>?=null
){
    BASIC (12)
}
