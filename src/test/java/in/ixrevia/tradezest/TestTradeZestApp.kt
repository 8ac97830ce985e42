package `in`.ixrevia.tradezest

import android.app.Application

/**
 * Robolectric creates this instead of the manifest's TradeZestApp (its "Test" prefix rule), before
 * any test code runs, so the stand-in's settings are in place before the app reads BuildConfig.
 * Extend TradeZestApp here once that class compiles (pom's staged source dirs).
 */
class TestTradeZestApp : Application() {
    init {
        TestBackend.server
    }
}
