package cz.dalmenex.zmenteto.oauth2

import net.openid.appauth.AuthState

/**
 * Neither value is null: an empty AuthState and an empty email stand for nobody logged in.
 */
interface AuthStateStorage {

    var authState : AuthState
    var loggedUserEmail : String
}
