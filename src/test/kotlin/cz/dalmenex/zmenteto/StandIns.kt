package cz.dalmenex.zmenteto

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Looper
import java.io.File
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import org.junit.After
import org.junit.Before
import org.koin.core.context.stopKoin
import org.robolectric.Shadows.shadowOf
import stubs.PidLitackaServer
import stubs.ZmentetoApiServer

/**
 * Starts the stand-in servers once per test JVM and points the app at them through Conf's
 * settings; the run trusts the sign-in stand-in's certificate, as a device would trust the real one.
 */
object StandIns {
    const val API_TOKEN = "test-api-token"
    val signIn = PidLitackaServer()
    val api = ZmentetoApiServer(API_TOKEN) { signIn.emailForToken(it) }
    val store: File = File.createTempFile("stand-ins", ".p12").apply { deleteOnExit() }

    init {
        System.setProperty("zmenteto.apiToken", API_TOKEN)
        System.setProperty("zmenteto.apiUrl", api.start())
        System.setProperty("zmenteto.authUrl", signIn.start())
        HttpsURLConnection.setDefaultSSLSocketFactory(signIn.clientTrust.sslSocketFactory())
        KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            signIn.clientTrust.trustManager.acceptedIssuers.forEachIndexed { i, cert -> setCertificateEntry("ca$i", cert) }
            store.outputStream().use { store(it, "changeit".toCharArray()) }
        }
        System.setProperty("javax.net.ssl.trustStore", store.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
    }
}

/** Each test starts the app afresh: the stand-ins run, and Koin stops after the test. */
abstract class AppTest {
    @Before
    fun pointAtStandIns() {
        // The TLS trust is the JVM's, shared by every Robolectric sandbox, each with its own stand-ins.
        HttpsURLConnection.setDefaultSSLSocketFactory(StandIns.signIn.clientTrust.sslSocketFactory())
        System.setProperty("javax.net.ssl.trustStore", StandIns.store.path)
    }

    @After
    fun stopApp() {
        stopKoin()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The device's browser, which AppAuth opens for a sign-in; the tests answer in its place. */
    fun installBrowser(context: Context) {
        val browser = ComponentName("org.example.browser", "org.example.browser.Browser")
        shadowOf(context.packageManager).run {
            installPackage(PackageInfo().apply {
                packageName = browser.packageName
                @Suppress("DEPRECATION")
                signatures = arrayOf(Signature("00"))
            })
            addActivityIfNotPresent(browser)
            addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_BROWSABLE)
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataScheme("http")
                addDataScheme("https")
            })
        }
    }

    /**
     * Answers the sign-in that the app last started, as the browser would: with a code of the
     * sign-in stand-in for email, or with an authorization error when email is null.
     */
    fun answerSignIn(activity: Activity, email: String?) {
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        val request = AuthorizationRequest.jsonDeserialize(started.getStringExtra("authRequest")!!)
        val answer = email?.let {
            AuthorizationResponse.Builder(request).setAuthorizationCode(StandIns.signIn.issueCode(it))
                .setState(request.state).build().toIntent()
        } ?: AuthorizationException.AuthorizationRequestErrors.ACCESS_DENIED.toIntent()
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, answer)
    }

    /** Runs the main looper until the app's background work (network, AppAuth) makes it true. */
    fun waitFor(condition: () -> Boolean) {
        repeat(250) {
            idle()
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("condition not met in 5 s")
    }
}
