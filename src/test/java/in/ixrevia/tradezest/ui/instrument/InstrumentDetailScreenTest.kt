/*
 * Renders InstrumentDetailScreen with a real InstrumentViewModel for instrument 1 over the
 * signed-in seed account, with prices held still. It waits for the instrument to load, checks the
 * formatted seed figures, then taps back, chart, buy and sell, and checks that each callback fired
 * once and in order.
 */
package `in`.ixrevia.tradezest.ui.instrument

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import `in`.ixrevia.tradezest.ui.SignedIn
import `in`.ixrevia.tradezest.ui.awaitNode
import `in`.ixrevia.tradezest.ui.screens.instrument.InstrumentDetailScreen
import `in`.ixrevia.tradezest.ui.viewmodel.InstrumentViewModel
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Instrument detail through its screen, view model and the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w420dp-h1200dp")
class InstrumentDetailScreenTest {
    @get:Rule val rule = createComposeRule()
    private val app = SignedIn()

    @Test
    fun showsTheQuoteAndHandsOnBackChartBuyAndSell() {
        // Records which callback fired, in tap order.
        val taps = mutableListOf<String>()
        rule.setContent {
            InstrumentDetailScreen(
                InstrumentViewModel(app.repo, 1),
                { taps += "back" }, { taps += "chart" }, { taps += "buy" }, { taps += "sell" },
            )
        }
        // Waits until the view model has loaded the instrument name.
        rule.awaitNode(hasText("NIFTY FUT"))
        // Seed figures for instrument 1, shown with a dollar sign, thousands separators and two
        // decimals; they stay fixed because SignedIn turns walking off.
        listOf("$24,350.00", "$24,349.50", "$24,350.50", "75", "12.0%").forEach { rule.onNodeWithText(it).assertExists() }
        rule.onNodeWithContentDescription("Back").performClick()
        // The buy and sell buttons are labelled "B" and "S".
        listOf("Chart", "B", "S").forEach { rule.onNodeWithText(it).performClick() }
        assertEquals(listOf("back", "chart", "buy", "sell"), taps)
    }
}
