/*
 * Exercises the positions screen against the test backend. Each test logs in through a shared
 * repository, creates orders with direct repository calls, then checks what PositionsViewModel and
 * PositionsScreen show and what the backend holds afterwards. setUp must run before anything else,
 * because it resets the backend, sets the backend's walking flag to false and fills the lateinit
 * repo. The tests cover closing a position, cancelling a pending order, P&L of a short under live
 * ticks, and two square-offs whose results cross.
 */
package `in`.ixrevia.tradezest.ui.positions

import android.os.Looper
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import `in`.ixrevia.tradezest.BuildConfig
import `in`.ixrevia.tradezest.TestBackend
import `in`.ixrevia.tradezest.data.api.NetworkModule
import `in`.ixrevia.tradezest.data.api.PlaceOrderRequest
import `in`.ixrevia.tradezest.data.local.TokenStore
import `in`.ixrevia.tradezest.data.repository.TradeZestRepository
import `in`.ixrevia.tradezest.data.ws.TickWebSocketClient
import `in`.ixrevia.tradezest.ui.await
import `in`.ixrevia.tradezest.ui.screens.positions.PositionsScreen
import `in`.ixrevia.tradezest.ui.viewmodel.PositionsViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class PositionsScreenTest {
    @get:Rule val compose = createComposeRule()
    private lateinit var repo: TradeZestRepository
    private val store = TokenStore(ApplicationProvider.getApplicationContext())
    private val api = NetworkModule.createApi(store)

    @Before
    fun setUp() {
        TestBackend.reset().walking = false
        repo = TradeZestRepository(api, store)
        runBlocking { repo.login("TZ1001", "Stand-in@123").getOrThrow() }
    }

    /**
     * The order is placed and the user fetched before the view model exists, so the backend
     * already holds the order when the screen first asks for it; the trailing lambdas are empty
     * callbacks.
     */
    private fun show(order: PlaceOrderRequest) {
        runBlocking { repo.placeOrder(order).getOrThrow() }
        val user = runBlocking { repo.me().getOrThrow() }
        val vm = PositionsViewModel(repo)
        compose.setContent { PositionsScreen(vm, user, {}, { _, _ -> }, {}) }
    }

    /**
     * With present = true this waits for the text to appear; with false it waits for it to vanish.
     * Both give up after 15 s.
     */
    private fun waitFor(text: String, present: Boolean = true) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() == present
    }

    @Test
    fun positionFromAnOrderShowsAndExitSquaresItOff() {
        // Instrument 4 is the row the screen labels RELIANCE, and the quantity 10 comes back
        // formatted as "10.0" in the position line.
        show(PlaceOrderRequest(4, "buy", 10))
        waitFor("RELIANCE")
        compose.onNodeWithText("Balance").assertExists()
        compose.onNodeWithText("BUY 10.0 @", substring = true).assertExists()
        // Row, then Exit, then the Square off confirmation. The empty-state text and an empty
        // positions list from the backend both confirm the close.
        compose.onNodeWithText("RELIANCE").performClick()
        compose.onNodeWithText("Exit").performClick()
        compose.onNodeWithText("Square off").performClick()
        waitFor("No open positions.")
        assertEquals(emptyList<Any>(), runBlocking { repo.positions().getOrThrow() })
    }

    @Test
    fun pendingOrderIsCancelled() {
        // A limit at 1000.0 stays pending rather than filling, so it is listed under Pending
        // orders; after Cancel, the history must hold exactly one order, with status cancelled.
        show(PlaceOrderRequest(4, "buy", 10, "limit", 1000.0))
        waitFor("Pending orders")
        compose.onNodeWithText("Cancel").performClick()
        waitFor("Pending orders", present = false)
        assertEquals("cancelled", runBlocking { repo.orderHistory().getOrThrow() }.single().status)
    }

    @Test
    fun aShortPositionLosesWhenTheLivePriceRises() {
        runBlocking { repo.placeOrder(PlaceOrderRequest(4, "sell", 10)).getOrThrow() }
        // Only this test gives the view model a tick client. The client is started before the view
        // model exists and stopped before the assertions.
        val ticks = TickWebSocketClient(api, store, BuildConfig.WS_HOST, BuildConfig.REVERB_APP_KEY).apply { start() }
        val vm = PositionsViewModel(repo, ticks)
        compose.await { vm.state.value.items.isNotEmpty() }
        // Raises the price 50 above the short's average entry. Then it reads the backend's own ltp
        // and pnl for the position.
        TestBackend.server.movePrice(4, vm.state.value.items.single().avgPrice!! + 50)
        val server = runBlocking { repo.positions().getOrThrow() }.single()
        // Once the view model's ltp matches the backend's, its P&L must be negative and equal the
        // backend's within 0.01.
        compose.await { vm.state.value.items.single().ltp == server.ltp }
        ticks.stop()
        assertTrue(server.pnl!! < 0)
        assertEquals(server.pnl!!, vm.state.value.items.single().pnl!!, 0.01)
    }

    @Test
    fun aFailedSquareOffBringsBackOnlyItsOwnRow() {
        // The two market buys open positions on instruments 4 and 6, and the limit buy at 1.0
        // leaves an order pending. That is why the wait below looks for two rows and a non-empty
        // pending list.
        runBlocking {
            repo.placeOrder(PlaceOrderRequest(4, "buy", 10)).getOrThrow()
            repo.placeOrder(PlaceOrderRequest(6, "buy", 1)).getOrThrow()
            repo.placeOrder(PlaceOrderRequest(6, "buy", 1, "limit", 1.0)).getOrThrow()
        }
        val vm = PositionsViewModel(repo)
        compose.await { vm.state.value.items.size == 2 && vm.pending.value.isNotEmpty() }
        // The destructuring follows the list order; the first row is the one closed behind the
        // view model's back.
        val (closedElsewhere, open) = vm.state.value.items
        // Closing it through the repository first makes the view model's own square-off of that
        // row fail on the backend.
        runBlocking { repo.squareOff(closedElsewhere.id).getOrThrow() }
        val looper = shadowOf(Looper.getMainLooper())
        vm.squareOff(closedElsewhere.id)
        // Its failure is back on the main thread, not yet run, when the second square-off starts.
        val end = System.currentTimeMillis() + 10_000
        // Polls every 10 ms, for up to 10 s, until the failure's callback has been posted to the
        // paused main looper.
        while (looper.isIdle && System.currentTimeMillis() < end) Thread.sleep(10)
        vm.squareOff(open.id)
        // Runs only that posted failure. Afterwards the list must hold just the failed row: it
        // comes back, while the second row, whose square-off is still under way, stays out.
        looper.runOneTask()
        assertEquals(listOf(closedElsewhere.id), vm.state.value.items.map { it.id })
    }
}
