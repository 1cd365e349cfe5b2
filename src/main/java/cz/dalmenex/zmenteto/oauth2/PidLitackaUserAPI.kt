/*
 * Retrofit interface that reads the authorized user from users/me, taking the Authorization header
 * as an argument; only email is parsed.
 */
package cz.dalmenex.zmenteto.oauth2

import com.squareup.moshi.JsonClass

import retrofit2.http.GET
import retrofit2.http.Header

interface PidLitackaUserAPI {

    @GET("users/me")
    suspend fun getUserInfo(@Header("Authorization") authorization: String) : PidLitackaUserInfo

    @JsonClass(generateAdapter = true)
    data class PidLitackaUserInfo (
        val email: String
    )
}
