package cz.dalmenex.zmenteto.koin

import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import com.squareup.moshi.Moshi
import cz.dalmenex.zmenteto.api.ZmentetoApi
import cz.dalmenex.zmenteto.api.data.LatLngAdapter
import cz.dalmenex.zmenteto.common.BitmapCache
import cz.dalmenex.zmenteto.common.Prefs
import cz.dalmenex.zmenteto.oauth2.IOAuth2Repo
import cz.dalmenex.zmenteto.oauth2.OAuth2TokenInterceptor
import cz.dalmenex.zmenteto.oauth2.PidLitackaOAuth2Repo
import cz.dalmenex.zmenteto.oauth2.PidLitackaUserAPI
import cz.dalmenex.zmenteto.repo.Repo
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationService
import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.TokenRequest
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module
import unnamed.ZTCustomDateJsonAdapter
import java.util.Date

val authModule = module {
    // Declared with its type so the builders below can resolve it by type.
    single<AuthorizationServiceConfiguration> { createAuthorizationServiceConfiguration() }
    single { AuthorizationRequest.Builder(get(), get()) }
    single { AuthorizationService(get()) }
    single { TokenRequest.Builder(get(), get()) }
    single<PidLitackaUserAPI> { PidLitackaUserAPI(get()) }
    // Prefs serves as the AuthStateStorage of the repo
    single<IOAuth2Repo> { PidLitackaOAuth2Repo(get<Prefs>(), get(), get(), get()) }
    // Requested by the IOAuth2Repo type, so the interceptor shares the repo singleton bound above.
    single<OAuth2TokenInterceptor> { OAuth2TokenInterceptor(get<IOAuth2Repo>()) }
}

val moshi = module {
    single<Moshi> { Moshi.Builder()
            .add(LatLngAdapter())
            .add(Date::class.java, ZTCustomDateJsonAdapter())
            .build() }
}

val repo = module {
    // Koin fails on first use of Repo unless some loaded module binds ZmentetoApi.
    single { Repo(get<ZmentetoApi>()) }
    single<SharedPreferences> { PreferenceManager.getDefaultSharedPreferences(get())}
    single { Prefs(get())}
}

val topModule = module {
    single { BitmapCache(androidContext(), 40)}
}
