// Stand-in for the PID Litacka sign-in server (OAuth2 token endpoint and users/me), which this build
// cannot reach. It serves over TLS, as AppAuth accepts only https; the run trusts `clientTrust`.
// The browser part of a sign-in is the host's: issueCode() hands out the code that the browser
// would have brought back to the app.
package stubs

import com.squareup.moshi.Moshi
import java.util.UUID
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

class PidLitackaServer : Dispatcher() {
    private val certificate = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
    val clientTrust: HandshakeCertificates =
        HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build()
    val server = MockWebServer().apply {
        useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        dispatcher = this@PidLitackaServer
    }
    private val json = Moshi.Builder().build().adapter(Any::class.java)
    private val codes = HashMap<String, String>()
    private val accessTokens = HashMap<String, String>()
    private val refreshTokens = HashMap<String, String>()

    /** Starts the server and returns its base address, e.g. https://localhost:40123/ */
    fun start(): String {
        server.start()
        return server.url("/").toString().replace("127.0.0.1", "localhost")
    }

    @Synchronized
    fun issueCode(email: String): String = UUID.randomUUID().toString().also { codes[it] = email }

    @Synchronized
    fun emailForToken(token: String): String? = accessTokens[token]

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse = when (request.requestUrl?.encodedPath) {
        "/oauth/token" -> {
            val form = request.body.readUtf8().split('&').associate {
                it.substringBefore('=') to java.net.URLDecoder.decode(it.substringAfter('='), "UTF-8")
            }
            val email = when (form["grant_type"]) {
                "authorization_code" -> codes.remove(form["code"])
                "refresh_token" -> refreshTokens.remove(form["refresh_token"])
                else -> null
            }
            if (email == null) {
                MockResponse().setResponseCode(400).setBody("""{"error":"invalid_grant"}""")
            } else {
                val access = UUID.randomUUID().toString().also { accessTokens[it] = email }
                val refresh = UUID.randomUUID().toString().also { refreshTokens[it] = email }
                ok(mapOf("access_token" to access, "token_type" to "Bearer", "expires_in" to 3600, "refresh_token" to refresh))
            }
        }
        "/users/me" -> accessTokens[request.getHeader("Authorization")?.removePrefix("Bearer ")?.trim()]
            ?.let { ok(mapOf("email" to it)) } ?: MockResponse().setResponseCode(401)
        else -> MockResponse().setResponseCode(404)
    }

    private fun ok(body: Any) = MockResponse().setHeader("Content-Type", "application/json").setBody(json.toJson(body))
}
