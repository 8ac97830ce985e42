/*
 * Exercises the order ticket against the test backend through the signed-in helper. Each test
 * builds a TradeViewModel for one instrument and side with the helper's tick client, renders
 * TradeScreen, and waits for $100,000.00 to appear before any step. The tests cover live prices
 * and a market fill message, a refusal from the backend, and checks on the screen that stop bad
 * input before any request. orders() reads the order history straight from the backend to confirm
 * what reached it.
 */
package `in`.ixrevia.tradezest.ui.trade

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import `in`.ixrevia.tradezest.ui.SignedIn
import `in`.ixrevia.tradezest.ui.await
import `in`.ixrevia.tradezest.ui.awaitNode
import `in`.ixrevia.tradezest.ui.screens.trade.TradeScreen
import `in`.ixrevia.tradezest.ui.viewmodel.TradeViewModel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The order ticket through TradeScreen, its view model and the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w420dp-h1200dp")
class TradeScreenTest {
    @get:Rule val rule = createComposeRule()
    private val app = SignedIn()

    @After
    fun tearDown() = app.tickClient.stop()

    private fun show(id: Long, side: String = "buy") {
        // The side is set before the screen is drawn, so the first frame already shows the chosen
        // side's button label.
        val vm = TradeViewModel(app.repo, id, app.tickClient).apply { setSide(side) }
        rule.setContent { TradeScreen(vm) {} }
        rule.awaitNode(hasText("$100,000.00"))
    }

    /**
     * The quantity field is the editable node whose text includes "Quantity".
     */
    private fun quantity(value: String) = rule.onNode(hasSetTextAction() and hasText("Quantity")).performTextReplacement(value)

    private fun orders() = runBlocking { app.repo.orderHistory().getOrThrow() }

    @Test
    fun buyAtMarketShowsTheServerMessageWithLivePrices() {
        show(4)
        // Instrument 4 shows 1,285.35 and 1,285.45 around 1,285.40. After the move to 1,300.00,
        // the higher price reads 1,300.05, and the buy below fills at exactly that figure.
        listOf("$1,285.35", "$1,285.45", "$1,285.40").forEach { rule.onNodeWithText(it).assertExists() }
        rule.await {
            app.server.movePrice(4, 1_300.0)
            rule.onAllNodes(hasText("$1,300.05")).fetchSemanticsNodes().isNotEmpty()
        }
        rule.onNodeWithText("Place buy order").performClick()
        rule.awaitNode(hasText("Order filled at 1300.05."))
        assertEquals("filled", orders().single().status)
    }

    @Test
    fun fundErrorReadsInsufficientFund() {
        show(1, "sell")
        // Selling 100 of instrument 1 is refused, and the screen must word the refusal as
        // "Insufficient fund".
        quantity("100")
        rule.onNodeWithText("Place sell order").performClick()
        rule.awaitNode(hasText("Insufficient fund"))
    }

    @Test
    fun zeroQuantityAndPendingWithoutPriceAreRefusedBeforeAnyRequest() {
        show(4)
        // Quantity 0 is rejected on screen. The limit order without a price is rejected next. The
        // empty history after both shows that neither check sent a request.
        quantity("0")
        rule.onNodeWithText("Place buy order").performClick()
        rule.onNodeWithText("Enter a valid quantity").assertExists()
        quantity("2")
        rule.onNodeWithText("Buy Limit").performClick()
        rule.onNodeWithText("Place buy order").performClick()
        rule.onNodeWithText("A positive price is required for pending orders.").assertExists()
        assertEquals(emptyList<Any>(), orders())

        rule.onNode(hasSetTextAction() and hasText("Price")).performTextReplacement("1200")
        rule.onNodeWithText("Place buy order").performClick()
        // With a price of 1200, the limit buy is accepted but does not fill, so the backend keeps
        // it pending.
        rule.awaitNode(hasText("Order placed: limit buy at 1200.0."))
        assertEquals(listOf("pending"), orders().map { it.status })
    }
}
