package cz.dalmenex.zmenteto.oauth2

import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse

interface IOAuth2Repo {

    /**
     * Processes the result of a new user authorization.
     * @param resp authorization response
     * @param ex possible exception coming from web
     */
    suspend fun processNewUserAuthorization(resp: AuthorizationResponse?,
                                            ex: AuthorizationException?) : Boolean

    fun isUserAuthorized() : Boolean

    suspend fun userNeedsVerification() : Boolean

    suspend fun verifyUser(resp: AuthorizationResponse?, ex: AuthorizationException?): Boolean

    /**
     * May return null; the token interceptor then sends the configured API token instead.
     */
    suspend fun getCurrentAccessToken() : String?

    fun logout()

    fun getEmailAuthRequest() : AuthorizationRequest

    /**
     * Builds one authorization request covering every scope passed.
     */
    fun getAuthReqForScopes(vararg scopes: String) : AuthorizationRequest

    fun getLoggedUserEmail(): String?
}
