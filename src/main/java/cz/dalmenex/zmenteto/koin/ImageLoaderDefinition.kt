package cz.dalmenex.zmenteto.koin

import coil.ImageLoader
import coil.util.CoilUtils
import cz.dalmenex.zmenteto.oauth2.OAuth2TokenInterceptor
import okhttp3.OkHttpClient
import org.koin.android.ext.koin.androidContext
import org.koin.core.definition.Definition

// Image loader sharing the app's HTTP client, with OAuth2 tokens attached and a disk cache
internal val ImageLoaderDefinition: Definition<ImageLoader> = {
    val baseClient: OkHttpClient = get()
    val tokenInterceptor: OAuth2TokenInterceptor = get()
    val client = baseClient
        .newBuilder()
        .addNetworkInterceptor(tokenInterceptor)
        .cache(CoilUtils.createDefaultCache(androidContext()))
        .build()

    ImageLoader(androidContext()) {
        crossfade(true)
        // Pass the derived client, not the base one, so image requests get the token interceptor
        // and disk cache.
        okHttpClient(client)
    }
}
