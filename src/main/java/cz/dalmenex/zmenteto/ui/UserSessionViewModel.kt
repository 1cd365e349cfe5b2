package cz.dalmenex.zmenteto.ui

import android.app.Application
import android.content.Intent
import androidx.lifecycle.AndroidViewModel
import cz.dalmenex.zmenteto.common.Prefs
import cz.dalmenex.zmenteto.oauth2.IOAuth2Repo
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse

/**
 * The signed-in user, shared by every screen that offers a PID Litacka login.
 */
class UserSessionViewModel(
    private val oauth2Repo: IOAuth2Repo,
    private val prefs: Prefs,
    app: Application
) : AndroidViewModel(app) {

    /**
     * A new request each time, asking for the user's email.
     */
    val authRequest: AuthorizationRequest
        get() = oauth2Repo.getEmailAuthRequest()

    var isUserLoggedIn = false
        private set

    /**
     * Refreshes isUserLoggedIn and returns the signed-in user's email, or null.
     */
    fun currentLogin(): String? {
        isUserLoggedIn = oauth2Repo.isUserAuthorized() && prefs.loggedUserEmail.isNotEmpty()
        return prefs.loggedUserEmail.takeIf { isUserLoggedIn }
    }

    suspend fun processNewUserAuthorization(data: Intent): Boolean =
        oauth2Repo.processNewUserAuthorization(AuthorizationResponse.fromIntent(data), AuthorizationException.fromIntent(data))
            .also { currentLogin() }

    suspend fun verifyUser(data: Intent): Boolean =
        oauth2Repo.verifyUser(AuthorizationResponse.fromIntent(data), AuthorizationException.fromIntent(data))
}
