/*
 * Holds one report's category, description, map position and optional email and photo URIs.
 */
package cz.dalmenex.zmenteto.repo.model

import android.net.Uri
import com.google.android.gms.maps.model.LatLng

data class InternalBasicForm(
    val category: InternalCategory,
    val email: String?=null,
    val description: String,
    val position: LatLng ,
    val photos: List<Uri>? = emptyList()
)
