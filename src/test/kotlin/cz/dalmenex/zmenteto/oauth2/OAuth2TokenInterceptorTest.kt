/*
 * Runs the app's OAuth2TokenInterceptor, taken from Koin, in a throwaway OkHttp client whose last
 * interceptor records the Authorization header and answers 204 itself. No request leaves the JVM.
 * The test reads the header twice: first with no stored sign-in, then after an AuthState holding a
 * fresh access token has been written to Prefs.
 */
package cz.dalmenex.zmenteto.oauth2

import android.net.Uri
import cz.dalmenex.zmenteto.AppTest
import cz.dalmenex.zmenteto.MainActivity
import cz.dalmenex.zmenteto.StandIns
import cz.dalmenex.zmenteto.common.Prefs
import net.openid.appauth.AuthState
import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.TokenRequest
import net.openid.appauth.TokenResponse
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The API's token: the signed-in user's access token, else the app's API token. */
@RunWith(RobolectricTestRunner::class)
class OAuth2TokenInterceptorTest : AppTest() {

    private fun sentAuthorization(): String? {
        var sent: String? = null
        val client = OkHttpClient.Builder()
            .addInterceptor(GlobalContext.get().get<OAuth2TokenInterceptor>())
            .addInterceptor { chain ->
                sent = chain.request().header("Authorization")
                // The chain ends here because proceed is never called, so localhost is never
                // contacted and the recorded header is the one the token interceptor set.
                Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(204).message("")
                    .body("".toResponseBody()).build()
            }.build()
        // execute runs the chain synchronously, so sent is filled before it returns; close
        // releases the empty body.
        client.newCall(Request.Builder().url("http://localhost/").build()).execute().close()
        return sent
    }

    @Test
    fun sendsUserTokenWhenSignedInElseApiToken() {
        // Starting the activity brings up the app's Koin context, which GlobalContext.get() needs.
        // With no AuthState stored yet, the API token is expected.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals("Bearer ${StandIns.API_TOKEN}", sentAuthorization())

        val config = AuthorizationServiceConfiguration(Uri.parse("https://localhost/a"), Uri.parse("https://localhost/t"))
        val tokenRequest = TokenRequest.Builder(config, "client").setAuthorizationCode("code")
            .setRedirectUri(Uri.parse("cz.dalmenex.zmenteto:/oauth2redirect")).build()
        // The AuthState comes from a token response alone, expiring an hour (3,600,000 ms) ahead,
        // so AppAuth does not treat its access token as needing a refresh.
        GlobalContext.get().get<Prefs>().authState = AuthState().apply {
            update(TokenResponse.Builder(tokenRequest).setAccessToken("user-token")
                .setAccessTokenExpirationTime(System.currentTimeMillis() + 3_600_000).build(), null)
        }
        assertEquals("Bearer user-token", sentAuthorization())
    }
}
