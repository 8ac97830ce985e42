package `in`.ixrevia.tradezest.ui

import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.test.core.app.ApplicationProvider
import `in`.ixrevia.tradezest.BuildConfig
import `in`.ixrevia.tradezest.TestBackend
import `in`.ixrevia.tradezest.data.api.NetworkModule
import `in`.ixrevia.tradezest.data.local.TokenStore
import `in`.ixrevia.tradezest.data.repository.TradeZestRepository
import `in`.ixrevia.tradezest.data.ws.TickWebSocketClient
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** The seed user signed in on the stand-in, with the repository and tick client built as TradeZestApp builds them. */
class SignedIn {
    val server = TestBackend.reset().apply { walking = false }
    val store = TokenStore(ApplicationProvider.getApplicationContext())
    val api = NetworkModule.createApi(store)
    val repo = TradeZestRepository(api, store).also { runBlocking { it.login("TZ1001", "Stand-in@123").getOrThrow() } }
    val tickClient = TickWebSocketClient(api, store, BuildConfig.WS_HOST, BuildConfig.REVERB_APP_KEY)

    /** The ids of the seed user's watchlist on the server. */
    fun serverWatchlist() = runBlocking { repo.quotes().getOrThrow().map { it.id } }
}

/**
 * Waits (up to 10 s) until [condition] holds, moving the paused main looper's clock on meanwhile so
 * that view-model coroutines (delays, resumed network calls) run.
 */
fun ComposeContentTestRule.await(condition: () -> Boolean) = waitUntil(10_000) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    condition()
}

fun ComposeContentTestRule.awaitNode(matcher: SemanticsMatcher) = await { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
