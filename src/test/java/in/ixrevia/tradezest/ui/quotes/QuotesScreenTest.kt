/*
 * Runs the watchlist screen against the test backend through a signed-in helper that supplies the
 * repository, a tick client and a handle on the server. Each test calls show, which builds a fresh
 * QuotesViewModel, renders the screen at compact width, and waits until the last seeded row,
 * HDFCBANK, is on screen. The route callbacks only append strings to opened, so taps can be
 * checked without any navigation. Row order is read from on-screen y positions, and server-side
 * effects from serverWatchlist, whose initial order is 1, 2, 4, 12, 8, 5.
 */
package `in`.ixrevia.tradezest.ui.quotes

import androidx.compose.material3.windowsizeclass.WindowWidthSizeClass
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import `in`.ixrevia.tradezest.data.local.ChartPreferences
import `in`.ixrevia.tradezest.ui.SignedIn
import `in`.ixrevia.tradezest.ui.await
import `in`.ixrevia.tradezest.ui.awaitNode
import `in`.ixrevia.tradezest.ui.screens.quotes.QuotesScreen
import `in`.ixrevia.tradezest.ui.viewmodel.QuotesViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The watchlist through QuotesScreen, its view model and the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w420dp-h2000dp")
class QuotesScreenTest {
    @get:Rule val rule = createComposeRule()
    private val app = SignedIn()
    private val opened = mutableListOf<String>()
    private lateinit var vm: QuotesViewModel

    /**
     * JUnit runs this after every test, including failed ones, so the tick client never outlives
     * its test.
     */
    @After
    fun tearDown() = app.tickClient.stop()

    private fun show() {
        // vm is only set here, so any test that reads vm must call show first.
        vm = QuotesViewModel(app.repo, app.tickClient)
        // Positional arguments: the Compact width class, null, an empty callback, then the chart,
        // trade and signal routes, each recorded as a string.
        rule.setContent {
            QuotesScreen(
                vm, WindowWidthSizeClass.Compact, null, {},
                { opened += "chart/$it" }, { id, side -> opened += "trade/$id?side=$side" }, { opened += "signal/$it" },
            )
        }
        rule.awaitNode(hasText("HDFCBANK"))
    }

    /**
     * A smaller y means higher on screen. onFirst keeps the lookup from failing when a name
     * matches more than one node.
     */
    private fun top(name: String) = rule.onAllNodesWithText(name).onFirst().fetchSemanticsNode().positionInRoot.y

    private fun row(name: String) = rule.onAllNodesWithText(name).onFirst()

    @Test
    fun showsTheServerWatchlistAndATickMovesAPrice() {
        show()
        val names = listOf("NIFTY FUT", "BANKNIFTY FUT", "RELIANCE", "BTCUSDT", "GOLD FUT", "HDFCBANK")
        // Sorting the names by their y positions must give back the list itself, so the rows
        // appear in exactly this order.
        assertEquals(names.sortedBy { top(it) }, names)
        rule.onNodeWithText("$1,285.40").assertExists()
        // The price is pushed again on every poll, so a tick missed before the screen subscribed
        // is sent again until $1,300.00 shows.
        rule.await {
            app.server.movePrice(4, 1300.0)
            rule.onAllNodesWithText("$1,300.00").fetchSemanticsNodes().isNotEmpty()
        }
        // The row's actions hand on the open / trade / signal routes as QuotesRouteContent wires them.
        listOf("Chart", "Buy", "Sell", "Signal").forEach { rule.onAllNodesWithText(it).onFirst().performScrollTo().performClick() }
        // Each action hit its first match, which sits in the top row, instrument 1, so every
        // recorded route carries id 1.
        assertEquals(listOf("chart/1", "trade/1?side=buy", "trade/1?side=sell", "signal/1"), opened)
    }

    @Test
    fun sortsByNameAndByPercentChange() {
        // NIFTY gains 100 (0.41 %), RELIANCE 20 (1.56 %): by percent RELIANCE leads.
        app.server.movePrice(1, 24_450.0)
        app.server.movePrice(4, 1_305.4)
        show()
        rule.onNodeWithText("Sort").performClick()
        rule.onNodeWithText("A-Z").performClick()
        rule.waitForIdle()
        val az = listOf("BANKNIFTY FUT", "BTCUSDT", "GOLD FUT", "HDFCBANK", "NIFTY FUT", "RELIANCE")
        assertEquals(az, az.sortedBy { top(it) })
        rule.onNodeWithText("Sort").performClick()
        rule.onNodeWithText("High to Low (%)").performClick()
        rule.waitForIdle()
        // Only the relative order of three rows is checked here, not the whole list.
        assertTrue(top("RELIANCE") < top("NIFTY FUT"))
        assertTrue(top("NIFTY FUT") < top("BANKNIFTY FUT"))
    }

    @Test
    fun miniMaxIsSaved() {
        show()
        // Tapping Max switches the label to Mini. The choice is read back through a fresh
        // ChartPreferences instance, which shows it was saved and is not just held on screen.
        rule.onNodeWithText("Max").performClick()
        rule.onNodeWithText("Mini").assertExists()
        assertTrue(ChartPreferences(ApplicationProvider.getApplicationContext()).quoteCompact())
        // Mini hides the row actions until a row is tapped.
        assertTrue(rule.onAllNodesWithText("Chart").fetchSemanticsNodes().isEmpty())
        row("RELIANCE").performClick()
        // Exactly one Chart label shows, so only the tapped row opened its actions.
        rule.onAllNodesWithText("Chart").assertCountEquals(1)
    }

    @Test
    fun deleteAndMultiDelete() {
        show()
        rule.onAllNodesWithText("Delete").onFirst().performScrollTo().performClick()
        // Deleting the top row removes id 1, so the server's 1, 2, 4, 12, 8, 5 becomes 2, 4, 12,
        // 8, 5.
        rule.await { 1L !in vm.state.value.quotes.map { it.id } }
        assertEquals(listOf(2L, 4L, 12L, 8L, 5L), app.serverWatchlist())

        // A long press starts selection with BANKNIFTY FUT (id 2), and a plain tap adds GOLD FUT
        // (id 8). The button shows the count, and deleting both leaves 4, 12, 5.
        row("BANKNIFTY FUT").performTouchInput { longClick() }
        row("GOLD FUT").performClick()
        rule.onNodeWithText("Delete 2").performClick()
        rule.await { vm.state.value.quotes.size == 3 }
        assertEquals(listOf(4L, 12L, 5L), app.serverWatchlist())
    }

    @Test
    fun moveUpAndDownReordersOnTheServer() {
        show()
        rule.onNodeWithText("Max").performClick()
        row("RELIANCE").performTouchInput { longClick() }
        // Each arrow is matched by its description plus its row's text, since every selected row
        // has one. Moving RELIANCE (4) up swaps it with 2, giving 1, 4, 2; moving NIFTY FUT (1)
        // down then gives 4, 1, 2.
        rule.onNode(hasContentDescription("Move up") and hasAnyAncestor(hasText("RELIANCE"))).performClick()
        rule.await { app.serverWatchlist() == listOf(1L, 4L, 2L, 12L, 8L, 5L) }
        rule.onNode(hasContentDescription("Move down") and hasAnyAncestor(hasText("NIFTY FUT"))).performClick()
        rule.await { app.serverWatchlist() == listOf(4L, 1L, 2L, 12L, 8L, 5L) }
    }

    @Test
    fun moveFollowsTheSortedOrderOnScreen() {
        show()
        rule.onNodeWithText("Sort").performClick()
        rule.onNodeWithText("A-Z").performClick()
        rule.onNodeWithText("Max").performClick()
        row("BANKNIFTY FUT").performTouchInput { longClick() }
        rule.onNode(hasContentDescription("Move down") and hasAnyAncestor(hasText("BANKNIFTY FUT"))).performClick()
        // After the A-Z sort the screen shows ids 2, 12, 8, 5, 1, 4. Moving BANKNIFTY FUT down
        // swaps it with BTCUSDT, and the server receives that on-screen order, 12, 2, 8, 5, 1, 4,
        // not a change to the original order.
        rule.await { app.serverWatchlist() == listOf(12L, 2L, 8L, 5L, 1L, 4L) }
    }

    @Test
    fun searchAndAdd() {
        show()
        rule.onNodeWithText("+ Add").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("tata")
        // The search result is picked by its ask price. Tapping it adds instrument 6 at the end of
        // the server's list.
        rule.awaitNode(hasText("Ask $4,120.10"))
        rule.onNodeWithText("Ask $4,120.10").performClick()
        rule.await { 6L in vm.state.value.quotes.map { it.id } }
        assertEquals(listOf(1L, 2L, 4L, 12L, 8L, 5L, 6L), app.serverWatchlist())
    }

    @Test
    fun optionChainSheetShowsStrikesAndClearsOnDismiss() {
        show()
        rule.onAllNodesWithText("Options").onFirst().performScrollTo().performClick()
        rule.awaitNode(hasText("24350 ATM"))
        rule.onNodeWithText("Option chain · NIFTY FUT").assertExists()
        // Picks the second expiry, so the chain must carry at least two; the !! operators fail the
        // test if the chain or its expiries are null.
        val next = vm.state.value.optionChain!!.expiries!![1]
        rule.onNodeWithText(next).performClick()
        rule.await { vm.state.value.optionChain?.expiry == next }
        // Pressing back dismisses the sheet. The view model must then clear optionChain to null,
        // and the strikes must leave the screen.
        androidx.test.espresso.Espresso.pressBack()
        rule.waitForIdle()
        assertNull(vm.state.value.optionChain)
        rule.onNodeWithText("24350 ATM").assertDoesNotExist()
    }
}
