package cz.dalmenex.zmenteto

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import cz.dalmenex.zmenteto.common.LocationLiveData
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
 * Each Robolectric sandbox has its own StandIns, while those settings are the JVM's: point() sets
 * them for the sandbox of the test about to run.
 */
object StandIns {
    const val API_TOKEN = "test-api-token"
    val signIn = PidLitackaServer()
    val api = ZmentetoApiServer(API_TOKEN) { signIn.emailForToken(it) }
    private val settings = HashMap<String, String>()

    init {
        settings["zmenteto.apiToken"] = API_TOKEN
        settings["zmenteto.apiUrl"] = api.start()
        settings["zmenteto.authUrl"] = signIn.start()
        val store = File.createTempFile("stand-ins", ".p12").apply { deleteOnExit() }
        KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            signIn.clientTrust.trustManager.acceptedIssuers.forEachIndexed { i, cert -> setCertificateEntry("ca$i", cert) }
            store.outputStream().use { store(it, "changeit".toCharArray()) }
        }
        settings["javax.net.ssl.trustStore"] = store.path
        settings["javax.net.ssl.trustStorePassword"] = "changeit"
        settings["javax.net.ssl.trustStoreType"] = "PKCS12"
    }

    fun point() {
        settings.forEach { (key, value) -> System.setProperty(key, value) }
        HttpsURLConnection.setDefaultSSLSocketFactory(signIn.clientTrust.sslSocketFactory())
    }
}

/** Each test starts the app afresh: the stand-ins run, and Koin stops after the test. */
abstract class AppTest {
    @Before
    fun pointAtStandIns() {
        StandIns.point()
        // LocationLiveData is made afresh, so it asks this test's device, not an earlier one's.
        LocationLiveData::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    }

    @After
    fun stopApp() {
        stopKoin()
        StandIns.api.offline = false
        StandIns.api.failWith = null
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Taps the view as a finger does; unlike performClick, a disabled view ignores it. */
    fun touch(view: View) {
        val t = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, it, view.width / 2f, view.height / 2f, 0))
        }
        idle()
    }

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
