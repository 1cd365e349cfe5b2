/*
 * Registers shared singletons: a bitmap cache, the image loader and the content resolver.
 */
package cz.dalmenex.zmenteto.koin

import cz.dalmenex.zmenteto.common.BitmapCache
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.dsl.module

val topModule: Module = module {
    single { BitmapCache(androidContext(), 40) }
    // This needs an OkHttpClient and an OAuth2TokenInterceptor to be registered in some loaded
    // module.
    single(definition = ImageLoaderDefinition)
    single(definition = ContentResolverDefinition)
}
