package `in`.ixrevia.tradezest

import java.io.File
import stubs.StubServer

/**
 * The backend stand-in for tests: call `TestBackend.reset()` in @Before. It starts the stand-in
 * once on the JVM's port (chosen by TestBackendSettings before the app reads BuildConfig's
 * tradezest.API_BASE_URL / WS_HOST / REVERB_APP_KEY), restores the seed state (sign in as TZ1001 /
 * Stand-in@123) and returns the server (movePrice, walking, versionCode).
 */
object TestBackend {
    const val PORT = "stubs.port"

    val server: StubServer by lazy {
        val keystore = File(System.getProperty("javax.net.ssl.trustStore", "target/test-tls.p12"))
        StubServer(keystore).start(System.getProperty(PORT)?.toInt() ?: 0).also { settings(it.port) }
    }

    fun reset(): StubServer = server.apply { reset() }

    internal fun settings(port: Int) {
        System.setProperty(PORT, "$port")
        System.setProperty("tradezest.API_BASE_URL", "https://localhost:$port/api/mobile/v1/")
        System.setProperty("tradezest.WS_HOST", "localhost:$port")
        System.setProperty("tradezest.REVERB_APP_KEY", StubServer.APP_KEY)
    }
}
