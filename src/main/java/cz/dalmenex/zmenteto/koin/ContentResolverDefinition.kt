/*
 * Exposes the ContentResolver of the Android context Koin was started with, so other components
 * can have it injected.
 */
package cz.dalmenex.zmenteto.koin

import android.content.ContentResolver
import org.koin.android.ext.koin.androidContext
import org.koin.core.definition.Definition

internal val ContentResolverDefinition: Definition<ContentResolver> = {
    androidContext().contentResolver
}
