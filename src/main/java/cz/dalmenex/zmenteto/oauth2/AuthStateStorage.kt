package cz.dalmenex.zmenteto.oauth2

import net.openid.appauth.AuthState

/**
 * Both values are nullable, so readers must handle an absent state or email.
 */
interface AuthStateStorage {

    var authState : AuthState?
    var loggedUserEmail : String?
}
