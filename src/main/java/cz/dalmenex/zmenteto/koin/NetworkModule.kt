package cz.dalmenex.zmenteto.koin

import android.net.Uri
import cz.dalmenex.zmenteto.Conf
import cz.dalmenex.zmenteto.api.ZmentetoApi
import cz.dalmenex.zmenteto.oauth2.OAuth2TokenInterceptor
import net.openid.appauth.AuthorizationServiceConfiguration
import okhttp3.OkHttpClient
import org.koin.dsl.module
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * The plain client is shared; the API client adds the token interceptor on top of it, as the image
 * loader does.
 */
val networkModule = module {
    single { OkHttpClient() }
    single<ZmentetoApi> {
        Retrofit.Builder()
            .baseUrl(Conf.ZMENTETO_API_URL)
            .client(get<OkHttpClient>().newBuilder().addInterceptor(get<OAuth2TokenInterceptor>()).build())
            .addConverterFactory(MoshiConverterFactory.create(get()))
            .build()
            .create(ZmentetoApi::class.java)
    }
}

fun createAuthorizationServiceConfiguration() = AuthorizationServiceConfiguration(
    Uri.parse(Conf.PID_LITACKA_URL + "oauth/authorize"),
    Uri.parse(Conf.PID_LITACKA_URL + "oauth/token")
)
