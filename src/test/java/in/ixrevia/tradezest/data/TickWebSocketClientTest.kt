/*
 * Runs TickWebSocketClient against the StubServer's socket, with the host and app key from
 * BuildConfig that TestBackendSettings pointed at the server. One test checks that a signed-in
 * client reaches the Live state and that the change in each tick is derived from its price. The
 * other seeds the client's held quotes from REST, signs out so only socket ticks can change them,
 * then moves prices on the server and checks how ticks patch change, percentage, high and low. The
 * client is stopped after every test.
 */
package `in`.ixrevia.tradezest.data

import androidx.test.core.app.ApplicationProvider
import `in`.ixrevia.tradezest.BuildConfig
import `in`.ixrevia.tradezest.TestBackend
import `in`.ixrevia.tradezest.data.api.NetworkModule
import `in`.ixrevia.tradezest.data.local.TokenStore
import `in`.ixrevia.tradezest.data.repository.TradeZestRepository
import `in`.ixrevia.tradezest.data.ws.TickWebSocketClient
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The tick client against the backend stand-in's socket. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class TickWebSocketClientTest {
    private val server = TestBackend.reset()
    private val store = TokenStore(ApplicationProvider.getApplicationContext())
    private val api = NetworkModule.createApi(store)
    private val repo = TradeZestRepository(api, store)
    private val client = TickWebSocketClient(api, store, BuildConfig.WS_HOST, BuildConfig.REVERB_APP_KEY)

    /**
     * Stops the socket so it does not outlive the test.
     */
    @After
    fun tearDown() = client.stop()

    @Test
    fun signedInClientGetsTicksOnThePrivateChannel() = runBlocking {
        // Signs in first, because the private channel is only reached with a session token in the
        // store.
        repo.login("TZ1001", "Stand-in@123").getOrThrow()
        client.start()
        val tick = withTimeout(10_000) { client.ticks.first() }
        assertEquals(TickWebSocketClient.ConnectionState.Live, client.connectionState.value)
        // Each tick's change is its last price minus the previous close.
        assertEquals(tick.ltp!! - tick.close!!, tick.change!!, 0.01)
    }

    @Test
    fun ticksPatchTheHeldQuotesAndSkipUnknownInstruments() = runBlocking {
        server.walking = false
        repo.login("TZ1001", "Stand-in@123").getOrThrow()
        val seeded = repo.quotes().getOrThrow()
        repo.logout() // signed out, the REST poll fails, so only socket ticks change the quotes
        client.start()
        // The client patches only the quotes it holds, so the list is seeded before prices move.
        client.seedQuotes(seeded)
        val before = seeded.first { it.id == 4L }
        val close = before.close!!

        // Pushing above the seeded high: with close 100 and a new price of 110, change is 10,
        // percent is 10 and high becomes 110 while low stays put.
        val up = moveUntilHeld(4, before.high!! + 10)
        val high = client.quotes.value.first { it.id == 4L }
        // Ticks for instrument 6, which is not held, must not add rows or reorder the list.
        assertEquals(seeded.map { it.id }, client.quotes.value.map { it.id })
        assertEquals(up - close, high.change!!, 1e-6)
        assertEquals((up - close) / close * 100, high.changePercent!!, 1e-6)
        assertEquals(up, high.high!!, 0.0)
        assertEquals(before.low!!, high.low!!, 0.0)

        // Going below the old low sets a new low and keeps the earlier high.
        val down = moveUntilHeld(4, before.low - 10)
        val low = client.quotes.value.first { it.id == 4L }
        assertEquals(up, low.high!!, 0.0)
        assertEquals(down, low.low!!, 0.0)
    }

    /** Moves instrument 6 (not held) and [id] until the client holds the new price. */
    private suspend fun moveUntilHeld(id: Long, price: Double): Double {
        // Keeps the ltp the server reports back, not the requested price, for the comparisons.
        val ltp = server.movePrice(id, price)["ltp"] as Double
        // Repeats both moves every 100 ms for up to 10 s until the client holds the price; each
        // round also moves instrument 6, which the client has to skip.
        withTimeout(10_000) {
            while (client.quotes.value.first { it.id == id }.ltp != ltp) {
                server.movePrice(6, 5_000.0)
                server.movePrice(id, ltp)
                delay(100)
            }
        }
        return ltp
    }
}
