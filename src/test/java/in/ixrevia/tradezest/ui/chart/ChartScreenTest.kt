/*
 * Drives ChartScreen with a real ChartViewModel for instrument 4 over the signed-in seed account,
 * with prices held still. The first test taps the interval, indicator, chart-type and zoom
 * controls, checks that each choice is written to ChartPreferences, and then moves the server
 * price to see the quote poll patch the last candle. The second test checks, without any UI, how
 * indexAtX maps a tap position to a candle index.
 */
package `in`.ixrevia.tradezest.ui.chart

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import android.content.Context
import `in`.ixrevia.tradezest.data.local.ChartPreferences
import `in`.ixrevia.tradezest.ui.SignedIn
import `in`.ixrevia.tradezest.ui.await
import `in`.ixrevia.tradezest.ui.awaitNode
import `in`.ixrevia.tradezest.ui.screens.chart.ChartScreen
import `in`.ixrevia.tradezest.ui.screens.chart.indexAtX
import `in`.ixrevia.tradezest.ui.screens.chart.savedChartInterval
import `in`.ixrevia.tradezest.ui.viewmodel.ChartViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The chart through its screen, view model and the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w420dp-h900dp")
class ChartScreenTest {
    @get:Rule val rule = createComposeRule()
    private val app = SignedIn()
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun drawsCandlesAndSavesIntervalIndicatorsAndLineChoice() {
        // Starts from the interval saved in preferences, the same way the screen would.
        val vm = ChartViewModel(app.repo, 4, context.savedChartInterval())
        rule.setContent { ChartScreen(vm, {}, {}, {}) }
        // The legend over the drawn candles reads the last candle's OHLC.
        rule.awaitNode(hasText("O $", substring = true))
        rule.onNodeWithText("No candle data").assertDoesNotExist()

        rule.onNodeWithText("1h").performClick()
        // Waits until the last two candles are 3,600 seconds apart, which shows the hourly series
        // has loaded.
        rule.await { vm.state.value.candles.takeLast(2).let { (a, b) -> b.time!! - a.time!! == 3_600L } }
        assertEquals("1h", context.savedChartInterval())
        rule.onNodeWithText("EMA 20").performClick()
        rule.onNodeWithText("RSI 14").performClick()
        // After the two indicator taps, the saved set holds volume and ema but not rsi.
        assertEquals(setOf("volume", "ema"), ChartPreferences(context).indicators(listOf("volume", "ema", "rsi"), emptySet()))
        // The chart-type button is labelled by content description; after the tap it reads Line
        // and the line-chart preference is true.
        rule.onNodeWithContentDescription("Candles").performClick()
        rule.onNodeWithContentDescription("Line").assertExists()
        assertTrue(ChartPreferences(context).lineChart())
        // Zoom, day range and Fit must each leave the legend drawn.
        listOf("+", "1D", "Fit").forEach { rule.onNodeWithText(it).performClick() }
        rule.onNodeWithText("O $", substring = true).assertExists()

        // The quote poll patches the last candle with the live price.
        app.server.movePrice(4, 1_300.0)
        rule.await { vm.state.value.candles.last().close == 1_300.0 }
    }

    @Test
    fun aTapPicksTheCandleDrawnUnderIt() {
        // Bars sit half a slot in: from 100 with 12 px slots, bar 105 is drawn from 60 to 72 px.
        listOf(61f, 66f, 71f).forEach { assertEquals(105, indexAtX(it, 600f, 100f, 12f, 300)) }
    }
}
