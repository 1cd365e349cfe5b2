/*
 * Registers Koin singletons: authModule chains the AppAuth configuration, builders and service
 * into the PidLitacka OAuth2 repo and its token interceptor, moshiModule builds one JSON parser,
 * and repoModule supplies the repository and preferences. The OAuth2 repo takes Prefs from
 * repoModule, so both modules must be loaded together.
 */
package cz.dalmenex.zmenteto.koin

import android.content.SharedPreferences
import android.net.Uri
import androidx.preference.PreferenceManager
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import cz.dalmenex.zmenteto.Conf
import cz.dalmenex.zmenteto.api.ZmentetoApi
import cz.dalmenex.zmenteto.api.data.LatLngAdapter
import cz.dalmenex.zmenteto.common.Prefs
import cz.dalmenex.zmenteto.oauth2.IOAuth2Repo
import cz.dalmenex.zmenteto.oauth2.OAuth2TokenInterceptor
import cz.dalmenex.zmenteto.oauth2.PidLitackaOAuth2Repo
import cz.dalmenex.zmenteto.oauth2.PidLitackaUserAPI
import cz.dalmenex.zmenteto.repo.Repo
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationService
import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.ResponseTypeValues
import net.openid.appauth.TokenRequest
import org.koin.dsl.module
import cz.dalmenex.zmenteto.api.data.ZTCustomDateJsonAdapter
import java.util.Date

val authModule = module {
    single<AuthorizationServiceConfiguration> { createAuthorizationServiceConfiguration() }
    // Uses the single configuration above and asks for an authorization code.
    single { AuthorizationRequest.Builder(get(), Conf.PID_LITACKA_CLIENT_ID, ResponseTypeValues.CODE, Uri.parse(Conf.PID_LITACKA_REDIRECT_URI)) }
    // AppAuth's service takes an Android Context, which Koin must be given at startup.
    single { AuthorizationService(get()) }
    single { TokenRequest.Builder(get(), Conf.PID_LITACKA_CLIENT_ID) }
    single<PidLitackaUserAPI> { PidLitackaUserAPI(get()) }
    // Prefs serves as the AuthStateStorage of the repo
    single<IOAuth2Repo> { PidLitackaOAuth2Repo(get<Prefs>(), get(), get(), get()) }
    single<OAuth2TokenInterceptor> { OAuth2TokenInterceptor(get<IOAuth2Repo>()) }
}

val moshiModule = module {
    // Moshi tries adapters in the order added, so the LatLng and Date adapters take precedence
    // over the reflective Kotlin factory.
    single<Moshi> { Moshi.Builder()
            .add(LatLngAdapter())
            .add(Date::class.java, ZTCustomDateJsonAdapter())
            .add(KotlinJsonAdapterFactory())
            .build() }
}

val repoModule = module {
    single { Repo(get<ZmentetoApi>()) }
    // Also resolved from the Context; Prefs below wraps this instance.
    single<SharedPreferences> { PreferenceManager.getDefaultSharedPreferences(get())}
    single { Prefs(get())}
}
