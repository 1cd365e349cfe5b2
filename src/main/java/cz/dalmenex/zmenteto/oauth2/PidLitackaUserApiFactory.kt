package cz.dalmenex.zmenteto.oauth2

import com.squareup.moshi.Moshi
import cz.dalmenex.zmenteto.Conf
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * Builds the users/me client. It has no token interceptor: callers pass the user's token.
 */
fun PidLitackaUserAPI(moshi: Moshi): PidLitackaUserAPI = Retrofit.Builder()
    .baseUrl(Conf.PID_LITACKA_URL)
    .addConverterFactory(MoshiConverterFactory.create(moshi))
    .build()
    .create(PidLitackaUserAPI::class.java)
