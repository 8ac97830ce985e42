/*
 * Exercises TradeZestRepository against the StubServer that TestBackend starts: signing in, how
 * failures surface as messages, and a full buy, square-off and history round trip. Each test
 * builds a fresh TokenStore and repository on the application context, and the server is reset
 * when the test instance is built, so every test begins from the seeded account with no orders or
 * positions. The repository returns Result values, and the tests either unwrap them with
 * getOrThrow or read exceptionOrNull()?.message to check the text the user would see.
 */
package `in`.ixrevia.tradezest.data

import androidx.test.core.app.ApplicationProvider
import `in`.ixrevia.tradezest.TestBackend
import `in`.ixrevia.tradezest.data.api.NetworkModule
import `in`.ixrevia.tradezest.data.api.PlaceOrderRequest
import `in`.ixrevia.tradezest.data.api.TradeZestApi
import `in`.ixrevia.tradezest.data.local.TokenStore
import `in`.ixrevia.tradezest.data.repository.TradeZestRepository
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** The repository against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class BackendRepositoryTest {
    private val server = TestBackend.reset()
    private lateinit var store: TokenStore
    private lateinit var repo: TradeZestRepository

    @Before
    fun setUp() {
        store = TokenStore(ApplicationProvider.getApplicationContext())
        // The API and the repository are given the same store, so both see the same token state.
        repo = TradeZestRepository(NetworkModule.createApi(store), store)
    }

    @Test
    fun signInReadsTheUser() = runBlocking {
        val user = repo.login("TZ1001", "Stand-in@123").getOrThrow()
        assertTrue(repo.isLoggedIn)
        assertEquals("Asha Verma", repo.me().getOrThrow().name)
        assertEquals(user.id, repo.me().getOrThrow().id)
        // The seed account starts with exactly 100,000 free margin, so the delta is zero.
        assertEquals(100_000.0, user.freeMargin!!, 0.0)
    }

    @Test
    fun failuresComeBackAsTheRepositoryMessages() = runBlocking {
        // A rejected login comes back as a failed Result whose message is the server's text, not
        // an HTTP status.
        val wrong = repo.login("TZ1001", "wrong password").exceptionOrNull()?.message
        assertEquals("These credentials do not match our records.", wrong)
        repo.login("TZ1001", "Stand-in@123").getOrThrow()
        // An order for 100 of instrument 1 asks for more margin than the seed account holds.
        assertEquals("Insufficient fund", repo.placeOrder(PlaceOrderRequest(1, "buy", 100)).exceptionOrNull()?.message)
        // Binding port 0 and closing the socket at once yields a local port with nothing
        // listening, so the connection is refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        // A bare Retrofit client without NetworkModule's setup, used only to reach the refused
        // port.
        val offline = Retrofit.Builder().baseUrl("https://localhost:$closedPort/api/mobile/v1/")
            .addConverterFactory(GsonConverterFactory.create()).build().create(TradeZestApi::class.java)
        assertEquals(
            "No internet on this phone. Wi-Fi is on but not connected. Join a Wi-Fi network or turn on mobile data.",
            TradeZestRepository(offline, store).login("TZ1001", "Stand-in@123").exceptionOrNull()?.message,
        )
    }

    @Test
    fun marketOrderBecomesAPositionAndSquareOffPutsItInHistory() = runBlocking {
        // With walking off, prices hold between calls, so the quote read next still matches the
        // fill and exit prices.
        server.walking = false
        repo.login("TZ1001", "Stand-in@123").getOrThrow()
        val quote = repo.instrument(4).getOrThrow()
        assertEquals("filled", repo.placeOrder(PlaceOrderRequest(4, "buy", 10)).getOrThrow().status)
        val position = repo.positions().getOrThrow().single()
        // A market buy fills at the ask.
        assertEquals(quote.ask!!, position.avgPrice!!, 1e-9)
        assertEquals(10.0, position.quantity!!, 0.0)
        // The open position uses margin, so free margin falls below the seed value.
        assertTrue(repo.me().getOrThrow().freeMargin!! < 100_000.0)

        repo.squareOff(position.id).getOrThrow()
        assertTrue(repo.positions().getOrThrow().isEmpty())
        val trade = repo.tradeHistory().getOrThrow().single()
        // Squaring off sells at the bid.
        assertEquals(quote.bid!!, trade.price!!, 1e-9)
        // Realised P&L is (bid − ask) × quantity; with bid 99.5 and ask 100.5 for 10 units it is
        // −10.
        assertEquals((quote.bid - quote.ask) * 10, trade.pnl!!, 1e-6)
        // Order history lists the newest order first, so the closing sell comes before the buy.
        assertEquals(listOf("sell", "buy"), repo.orderHistory().getOrThrow().map { it.side })
    }
}
