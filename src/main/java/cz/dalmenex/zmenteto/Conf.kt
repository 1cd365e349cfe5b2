package cz.dalmenex.zmenteto

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds

/**
 * App configuration. The server addresses and the API token are read from system properties
 * (zmenteto.apiUrl, zmenteto.authUrl, zmenteto.apiToken), so a run points the app at its own
 * servers; without them the defaults below are used.
 */
object Conf {
    val DEV = BuildConfig.BUILD_TYPE == "debug"

    const val BASIC_SURVEY_MAX_PHOTO_COUNT = 5

    val PRAGUE_MAP_BOUNDS = LatLngBounds(LatLng(49.94, 14.22), LatLng(50.18, 14.71))

    val ZMENTETO_API_URL: String = System.getProperty("zmenteto.apiUrl") ?: "https://api.zmenteto.example/"
    val ZMENTETO_API_TOKEN: String = System.getProperty("zmenteto.apiToken") ?: "zmenteto-app"

    /** PID Litacka sign-in: authorization, token and users/me all live under this address. */
    val PID_LITACKA_URL: String = System.getProperty("zmenteto.authUrl") ?: "https://login.pidlitacka.example/"
    const val PID_LITACKA_CLIENT_ID = "zmenteto-android"
    const val PID_LITACKA_REDIRECT_URI = "cz.dalmenex.zmenteto:/oauth2redirect"
}
