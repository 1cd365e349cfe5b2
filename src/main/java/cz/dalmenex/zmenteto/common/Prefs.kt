/*
 * Stores the manually entered email, the logged-in user's email and the OAuth AuthState in
 * SharedPreferences, with the AuthState saved as its JSON string.
 */
package cz.dalmenex.zmenteto.common

import android.content.SharedPreferences
import cz.dalmenex.zmenteto.oauth2.AuthStateStorage
import net.openid.appauth.AuthState

class Prefs(
    val sp:SharedPreferences
):AuthStateStorage {

    var manuallyEnteredEmail
        get() = sp.get(Keys.MANUALLY_ENTERED_EMAIL, "")
        set(value) = sp.put(Keys.MANUALLY_ENTERED_EMAIL, value)

    private var authStateCache :AuthState? = null

    override var authState: AuthState
        get() {
        // Only the setter fills this cache. Until then, each read builds a new AuthState from
        // storage, so changes must be assigned back through the setter to persist.
        authStateCache?.let { return it }
        val serialized = sp.get(Keys.OAUTH_STATE, "")
        return if(serialized.isEmpty()) {
            AuthState()
        } else {
            AuthState.jsonDeserialize(serialized)
        }
    }
        set(value) {
        authStateCache = value
        val serialized = value.jsonSerializeString()
        sp.put(Keys.OAUTH_STATE, serialized)
    }

    override var loggedUserEmail: String
        get() = sp.get(Keys.LOGGED_USER_EMAIL, "")
        set(value) = sp.put(Keys.LOGGED_USER_EMAIL, value)

}
