/*
 * Shared request codes for image pick, image capture and OAuth results, plus SharedPreferences key
 * names.
 */
package cz.dalmenex.zmenteto.common

object Keys{

    const val REQUEST_IMAGE_PICK = 10
    const val REQUEST_IMAGE_CAPTURE = 11
    const val OAUTH_STATE = "OAUTH_STATE"
    const val LOGGED_USER_EMAIL = "LOGGED_USER_EMAIL"
    const val MANUALLY_ENTERED_EMAIL = "MANUALLY_ENTERED_EMAIL"
    const val OAUTH_REQ_RESULT = 666
}
