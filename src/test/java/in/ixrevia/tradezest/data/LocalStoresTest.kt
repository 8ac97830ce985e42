/*
 * Checks the two on-device stores, ChartPreferences and TokenStore, through fresh instances on the
 * same application context, so each reopened instance reads only what the previous one persisted.
 * For chart preferences, the fallback is used only when nothing was saved; values that were saved
 * are filtered against the allowed list. For the session, the tests cover reading a plainly stored
 * old password, trimming the username on save, a token kept only in memory, and clearing.
 */
package `in`.ixrevia.tradezest.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import `in`.ixrevia.tradezest.data.local.ChartPreferences
import `in`.ixrevia.tradezest.data.local.TokenStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Local data rules: chart preference fallbacks and the stored session. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class LocalStoresTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val intervals = listOf("1m", "5m", "1h")
    private val indicators = listOf("ema", "rsi")

    @Test
    fun chartPreferencesFallBackOnlyWhenNothingUsableIsSaved() {
        val prefs = ChartPreferences(context)
        // Nothing saved yet, so both calls return the given fallback.
        assertEquals("5m", prefs.interval(intervals, "5m"))
        assertEquals(setOf("ema"), prefs.indicators(indicators, setOf("ema")))

        prefs.saveInterval("2h")
        prefs.saveIndicators(setOf("gone"))
        // An interval not in the allowed list falls back, but a saved indicator set with no
        // allowed entries yields an empty set rather than the fallback.
        assertEquals("5m", prefs.interval(intervals, "5m"))
        assertEquals(emptySet<String>(), prefs.indicators(indicators, setOf("ema")))

        prefs.saveInterval("1h")
        prefs.saveIndicators(setOf("rsi", "gone"))
        // Fresh instances read the persisted choices; unknown entries such as "gone" are dropped.
        assertEquals("1h", ChartPreferences(context).interval(intervals, "5m"))
        assertEquals(setOf("rsi"), ChartPreferences(context).indicators(indicators, setOf("ema")))
    }

    @Test
    fun tokenStoreKeepsMigratesAndClearsASession() {
        // Writes a password straight into the session preferences file in plain form before any
        // TokenStore opens it, to check that such a value is still read.
        context.getSharedPreferences("tradezest_session", Context.MODE_PRIVATE)
            .edit().putString("password", "plain-old").commit()
        val store = TokenStore(context)
        assertEquals("plain-old", store.savedPassword())

        // The username is saved trimmed.
        store.saveLogin(" TZ1001 ", "Stand-in@123", "token-1")
        // persist = false changes only this instance's token; a reopened store still reads the
        // persisted token-1.
        store.saveToken("token-2", persist = false)
        assertEquals("token-2", store.getToken())
        val reopened = TokenStore(context)
        assertEquals("token-1", reopened.getToken())
        assertEquals("TZ1001", reopened.savedUsername())
        assertEquals("Stand-in@123", reopened.savedPassword())

        reopened.clear()
        val cleared = TokenStore(context)
        // After clear, the token reads as null while username and password read as empty strings.
        assertNull(cleared.getToken())
        assertEquals("", cleared.savedUsername())
        assertEquals("", cleared.savedPassword())
    }
}
