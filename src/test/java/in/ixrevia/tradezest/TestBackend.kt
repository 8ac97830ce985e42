package `in`.ixrevia.tradezest

import `in`.ixrevia.tradezest.data.repository.TradeZestRepository
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import kotlinx.coroutines.runBlocking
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

    /**
     * Asks for a forgotten password for the seed user; the stand-in flags the account and "mails"
     * (prints) a temporary password, which this returns.
     */
    fun temporaryPassword(repo: TradeZestRepository): String {
        val out = System.out
        val mail = ByteArrayOutputStream()
        System.setOut(PrintStream(mail, true))
        try {
            runBlocking { repo.forgotPassword("asha@example.com", "9876543210").getOrThrow() }
        } finally {
            System.setOut(out)
        }
        return Regex("temporary password (\\S+)").find(mail.toString())!!.groupValues[1]
    }

    internal fun settings(port: Int) {
        System.setProperty(PORT, "$port")
        System.setProperty("tradezest.API_BASE_URL", "https://localhost:$port/api/mobile/v1/")
        System.setProperty("tradezest.WS_HOST", "localhost:$port")
        System.setProperty("tradezest.REVERB_APP_KEY", StubServer.APP_KEY)
    }
}
