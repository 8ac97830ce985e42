package `in`.ixrevia.tradezest

import java.io.File
import stubs.StubServer

/**
 * The backend stand-in for tests: call `TestBackend.reset()` in @Before, before any app class reads
 * BuildConfig. It starts the stand-in once (per JVM class loader) on a free localhost port, points
 * the tradezest.API_BASE_URL / WS_HOST / REVERB_APP_KEY system properties at it, restores the seed
 * state (sign in as TZ1001 / Stand-in@123) and returns the server (movePrice, walking, versionCode).
 */
object TestBackend {
    val server: StubServer by lazy {
        StubServer(File(System.getProperty("javax.net.ssl.trustStore", "target/test-tls.p12"))).start().also {
            System.setProperty("tradezest.API_BASE_URL", it.baseUrl)
            System.setProperty("tradezest.WS_HOST", it.wsHost)
            System.setProperty("tradezest.REVERB_APP_KEY", it.appKey)
        }
    }

    fun reset(): StubServer = server.apply { reset() }
}
