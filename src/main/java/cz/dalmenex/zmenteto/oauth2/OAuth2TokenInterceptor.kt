/*
 * Adds a Bearer Authorization header to each request passing through OkHttp, using the
 * repository's current access token or, when that is null, the configured API token.
 */
package cz.dalmenex.zmenteto.oauth2

import cz.dalmenex.zmenteto.Conf

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

import okhttp3.Interceptor
import okhttp3.Response

class OAuth2TokenInterceptor(private val oauth2Repo : IOAuth2Repo)
    : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        // OkHttp calls intercept synchronously, so this thread blocks while the suspend token
        // lookup runs on the IO dispatcher.
        return runBlocking {
            withContext(Dispatchers.IO) {
                val accessToken = oauth2Repo.getCurrentAccessToken()
                val newRequest = chain.request().newBuilder()
                    .addHeader("Authorization",
                        "Bearer ${accessToken ?: Conf.ZMENTETO_API_TOKEN} ").build()
                chain.proceed(newRequest)
            }
        }
    }
}
