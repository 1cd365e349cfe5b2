/*
 * Keeps the user's OAuth2 sign-in for pidLitackaUserApi with AppAuth, storing the AuthState and
 * the signed-in email in AuthStateStorage. suspendCoroutine turns AppAuth's callback-based token
 * calls into suspend functions. First login stores the authorization result, exchanges the code
 * for tokens, then fetches user info to record the email. Verification does the same exchange on a
 * separate AuthState and replaces the stored state only if the fetched email matches the stored
 * one. Logout resets both stored values.
 */
package cz.dalmenex.zmenteto.oauth2

import java.util.Date

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import net.openid.appauth.AuthState
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationService
import net.openid.appauth.TokenResponse

import timber.log.Timber

 class PidLitackaOAuth2Repo(
    private val authStateStorage: AuthStateStorage,
    private val authService: AuthorizationService,
    private val authBuilder: AuthorizationRequest.Builder,
    private val pidLitackaUserApi: PidLitackaUserAPI
) : IOAuth2Repo {
    /**
     * Gets a [AuthorizationRequest] that asks for user's email
     */
    override  fun getEmailAuthRequest(): AuthorizationRequest  =
        authBuilder.setScope("read:users:email").build()

    /**
     * Both request builders change the one shared builder, so settings from earlier calls stay on
     * it.
     */
    override fun getAuthReqForScopes(vararg scopes: String): AuthorizationRequest =
        authBuilder.setScopes(scopes.toList()).build()

    override suspend fun processNewUserAuthorization(
        resp: AuthorizationResponse?,
        ex: AuthorizationException?
    ): Boolean {
        // Replaces any stored state with a new AuthState first, so the token callback's update
        // lands on this new state.
        updateAuthState(resp, ex)
        // A null response gives false with no network call; the callback resumes once, with true
        // only when no exception came back.
        val success: Boolean = resp?.createTokenExchangeRequest()?.let { tokenRequest ->
            suspendCoroutine<Boolean> { cont ->
                authService.performTokenRequest(tokenRequest
                ) { tokenResponse, e ->
                    updateAuthState(
                        tokenResponse,
                        e
                    )
                    val message = "access token present ${tokenResponse?.accessToken != null}, " +
                            "expiration time ${tokenResponse?.accessTokenExpirationTime?.let { Date(it) }}, " +
                            "refresh token present ${tokenResponse?.refreshToken != null}"
                    Timber.d(message)
                    if (e != null) {
                        Timber.e(e)
                        cont.resume(false)
                    }
                    else {
                        cont.resume(true)
                    }

                }
            }

        } ?: false
        if (!success)
            return false

        return try {
            // The token is read back from storage, which the token callback has just updated.
            val accessToken = authStateStorage.authState.accessToken  ?: return false
            val userInfo = pidLitackaUserApi.getUserInfo("Bearer $accessToken")
            // Any failure in the user-info call ends in false, but the tokens stay stored.
            authStateStorage.loggedUserEmail = userInfo.email
            true
        } catch (e: Throwable) {
            Timber.e(e)
            return false
        }

    }

    override suspend fun verifyUser(
        resp: AuthorizationResponse?,
        ex: AuthorizationException?
    ): Boolean {
        // A local AuthState leaves the stored login untouched unless the emails match.
        val authState = AuthState(resp, ex)
        val success = resp?.createTokenExchangeRequest()?.let { tokenRequest ->
            suspendCoroutine<Boolean> { cont ->
                authService.performTokenRequest(tokenRequest
                ) { tokenResponse, e ->
                    authState.update(
                        tokenResponse,
                        e
                    )
                    val message = "Verification user " +
                            " access token present ${tokenResponse?.accessToken != null}, " +
                            "expiration time ${tokenResponse?.accessTokenExpirationTime?.let { Date(it) }}, " +
                            "refresh token present ${tokenResponse?.refreshToken != null}"
                    Timber.d(message)
                    if (e != null) {
                        Timber.e(e)
                        cont.resume(false)
                    }
                    else {
                        cont.resume(true)
                    }

                }
            }
        } ?: false
        if (!success)
            return false

        // The callback's access token can be null, and a null token ends verification with false.
        val freshAccessToken = suspendCoroutine<String?> { cont ->
            authState.performActionWithFreshTokens(
                authService
            ) { accessToken, _, _ ->
                cont.resume(
                    accessToken
                )
            }
        } ?: return false

        val verified = try {


            val userInfo = pidLitackaUserApi.getUserInfo("Bearer $freshAccessToken")
            // Verification passes only when the account that just signed in has the same email as
            // the one already stored.
            authStateStorage.loggedUserEmail == userInfo.email
        } catch (e: Throwable) {
            false
        }
        if (verified) {
            // Only now does the new token state replace the stored one.
            updateAuthState(authState)
        }
        return verified
    }

    override fun logout() {
        // Clears the email and the authorization together, so isUserAuthorized then returns false.
        authStateStorage.loggedUserEmail = ""
        authStateStorage.authState = AuthState()
    }

    /**
     * Returns access token, or null if the user needs to be verified (or any other error)
     */
    override suspend fun getCurrentAccessToken(): String? {
        // With no stored authorization, null comes back without any token refresh.
        if (!authStateStorage.authState.isAuthorized)
            return null



        return suspendCoroutine<String?> { cont ->
            val authState = authStateStorage.authState
            authState.performActionWithFreshTokens(
                authService
            ) { accessToken, _, _ -> cont.resume(accessToken) }
            // This runs right after the refresh is started, not from inside its callback.
            updateAuthState(authState)
        }
    }

    override suspend fun userNeedsVerification(): Boolean {
        // Any null token counts as needing verification, including one from a failed refresh.
        return getCurrentAccessToken() == null
    }



    override fun isUserAuthorized(): Boolean =
        authStateStorage.authState.isAuthorized

    override fun getLoggedUserEmail(): String? {
        return  authStateStorage.loggedUserEmail
    }

    /**
     * Builds a new AuthState from the authorization result and discards whatever was stored
     * before.
     */
    private fun updateAuthState(resp: AuthorizationResponse?, ex: AuthorizationException?) {
        updateAuthState(AuthState(resp, ex))
    }

    /**
     * Updates the stored state in place with the token result, then writes it back to storage.
     */
    private fun updateAuthState(resp: TokenResponse?, ex: AuthorizationException?) {
        val authState = authStateStorage.authState
        authState.update(resp, ex)
        updateAuthState(authState)
    }

    private fun updateAuthState(authState: AuthState) {
        // Every state change goes through this setter, so storage always holds the current
        // AuthState.
        authStateStorage.authState = authState
    }
}
