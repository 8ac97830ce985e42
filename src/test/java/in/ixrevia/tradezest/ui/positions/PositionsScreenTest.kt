package `in`.ixrevia.tradezest.ui.positions

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import `in`.ixrevia.tradezest.TestBackend
import `in`.ixrevia.tradezest.data.api.NetworkModule
import `in`.ixrevia.tradezest.data.api.PlaceOrderRequest
import `in`.ixrevia.tradezest.data.local.TokenStore
import `in`.ixrevia.tradezest.data.repository.TradeZestRepository
import `in`.ixrevia.tradezest.ui.screens.positions.PositionsScreen
import `in`.ixrevia.tradezest.ui.viewmodel.PositionsViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class PositionsScreenTest {
    @get:Rule val compose = createComposeRule()
    private lateinit var repo: TradeZestRepository

    @Before
    fun setUp() {
        TestBackend.reset().walking = false
        val store = TokenStore(ApplicationProvider.getApplicationContext())
        repo = TradeZestRepository(NetworkModule.createApi(store), store)
        runBlocking { repo.login("TZ1001", "Stand-in@123").getOrThrow() }
    }

    private fun show(order: PlaceOrderRequest) {
        runBlocking { repo.placeOrder(order).getOrThrow() }
        val user = runBlocking { repo.me().getOrThrow() }
        val vm = PositionsViewModel(repo)
        compose.setContent { PositionsScreen(vm, user, {}, { _, _ -> }, {}) }
    }

    private fun waitFor(text: String, present: Boolean = true) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() == present
    }

    @Test
    fun positionFromAnOrderShowsAndExitSquaresItOff() {
        show(PlaceOrderRequest(4, "buy", 10))
        waitFor("RELIANCE")
        compose.onNodeWithText("Balance").assertExists()
        compose.onNodeWithText("BUY 10.0 @", substring = true).assertExists()
        compose.onNodeWithText("RELIANCE").performClick()
        compose.onNodeWithText("Exit").performClick()
        compose.onNodeWithText("Square off").performClick()
        waitFor("No open positions.")
        assertEquals(emptyList<Any>(), runBlocking { repo.positions().getOrThrow() })
    }

    @Test
    fun pendingOrderIsCancelled() {
        show(PlaceOrderRequest(4, "buy", 10, "limit", 1000.0))
        waitFor("Pending orders")
        compose.onNodeWithText("Cancel").performClick()
        waitFor("Pending orders", present = false)
        assertEquals("cancelled", runBlocking { repo.orderHistory().getOrThrow() }.single().status)
    }
}
