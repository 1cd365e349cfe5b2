/*
 * Lists the report categories, each with a numeric id, string and drawable resources and a form
 * type.
 */
package cz.dalmenex.zmenteto.repo.model

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import cz.dalmenex.zmenteto.R

/**
 * Subtitle is nullable though every entry sets one; formType defaults to BASIC, and no entry
 * overrides it.
 */
enum class InternalCategory(
    val id:Int?,
    @StringRes val title:Int,
    @StringRes val subtitle:Int?,
    @DrawableRes val icon:Int,
    val formType:InternalFormType=InternalFormType.BASIC
) {
    PUBLIC_TRANSPORT(74,
        R.string.title_public_transport, R.string.subtitle_public_transport,
        R.drawable.ic_public_transport
    ),
    ROAD_AND_PAVEMENTS(82,
        R.string.title_road_and_pavements, R.string.subtitle_road_and_pavements,
        R.drawable.ic_road_and_pavements
    ),
    CLEANING_AND_VEGETATION(83,
        R.string.title_cleaning_and_vegetation, R.string.subtitle_cleaning_and_vegetation,
        R.drawable.ic_cleaning_and_vegetation
    ),
    LIGHTING(84,
        R.string.title_lighting, R.string.subtitle_lighting,
        R.drawable.ic_lighting
    ),
    OTHER(85,
        R.string.title_other, R.string.subtitle_other,
        R.drawable.ic_other
    ),
    /**
     * Only entry built with a null id, so code reading id must handle null here.
     */
    OFFICE_RATING(null,
        R.string.title_office_rating, R.string.subtitle_office_rating,
        R.drawable.ic_office_rating
    )
}
