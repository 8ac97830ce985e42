package `in`.ixrevia.tradezest

import java.net.ServerSocket
import javax.annotation.Priority
import org.robolectric.annotation.Config
import org.robolectric.pluginapi.config.GlobalConfigProvider

/**
 * Robolectric plugin (META-INF/services), run outside the sandbox before any test's application is
 * created: picks the stand-in's localhost port once per JVM and sets the tradezest.* settings that
 * BuildConfig reads, so TradeZestApp.onCreate already points at the stand-in that TestBackend starts.
 */
@Priority(1)
class TestBackendSettings : GlobalConfigProvider {
    override fun get(): Config {
        TestBackend.settings(System.getProperty(TestBackend.PORT)?.toInt() ?: ServerSocket(0).use { it.localPort })
        return Config.Builder().build()
    }
}
