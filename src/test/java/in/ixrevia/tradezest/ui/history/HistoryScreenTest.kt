/*
 * Covers the trade history screen and the period arithmetic behind its filters. The UI test makes
 * one buy and square-off on the server, then switches periods and tabs on HistoryScreen and waits
 * for the matching text. The pure test fixes a Sunday evening in Kolkata and checks that each
 * HistoryPeriod becomes whole local days, from midnight to 23:59:59, formatted as a UTC pair;
 * Custom has no fixed bounds.
 */
package `in`.ixrevia.tradezest.ui.history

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
import `in`.ixrevia.tradezest.ui.screens.history.HistoryPeriod
import `in`.ixrevia.tradezest.ui.screens.history.HistoryScreen
import `in`.ixrevia.tradezest.ui.screens.history.bounds
import `in`.ixrevia.tradezest.ui.screens.history.query
import `in`.ixrevia.tradezest.ui.viewmodel.HistoryViewModel
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class HistoryScreenTest {
    @get:Rule val compose = createComposeRule()

    /**
     * Waits up to 15 s for any node with exactly this text.
     */
    private fun waitFor(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun dealShowsInTheChosenPeriodOnly() {
        TestBackend.reset().walking = false
        val store = TokenStore(ApplicationProvider.getApplicationContext())
        val repo = TradeZestRepository(NetworkModule.createApi(store), store)
        runBlocking {
            repo.login("TZ1001", "Stand-in@123").getOrThrow()
            // One buy and its square-off leave a single deal and two filled orders.
            repo.placeOrder(PlaceOrderRequest(4, "buy", 10)).getOrThrow()
            repo.squareOff(repo.positions().getOrThrow().single().id).getOrThrow()
        }
        // Balance is read after the trade so it matches the header.
        val balance = runBlocking { repo.me().getOrThrow().balance }
        compose.setContent { HistoryScreen(HistoryViewModel(repo)) }
        waitFor("RELIANCE")
        // "%,.2f" groups thousands and keeps two decimals, so 100000.5 becomes "100,000.50".
        compose.onNodeWithText("Balance $%,.2f".format(balance)).assertExists()
        // The deal was made today, so last week's range has none.
        compose.onNodeWithText("Last week").performClick()
        waitFor("No deals in this period.")
        compose.onNodeWithText("Today").performClick()
        compose.onNodeWithText("Orders").performClick()
        waitFor("filled")
    }

    @Test
    fun periodsAreWholeDaysInTheUsersZoneSentAsUtc() {
        // Kolkata is UTC+5:30, so local midnight is 18:30Z of the day before, and 23:59:59 local
        // is 18:29:59Z.
        val zone = ZoneId.of("Asia/Kolkata")
        // A Sunday late in the evening, on the last day of March.
        val now = ZonedDateTime.of(2024, 3, 31, 22, 15, 0, 0, zone)
        // bounds is nullable, since Custom has none; query turns the pair into UTC text.
        fun sent(period: HistoryPeriod) = period.bounds(now)!!.query()
        assertEquals("2024-03-30T18:30:00Z" to "2024-03-31T18:29:59Z", sent(HistoryPeriod.Today))
        // Week runs from this week's Monday to the end of today, which here is the Sunday.
        assertEquals("2024-03-24T18:30:00Z" to "2024-03-31T18:29:59Z", sent(HistoryPeriod.Week))
        // LastWeek covers the seven whole days before this week's Monday.
        assertEquals("2024-03-17T18:30:00Z" to "2024-03-24T18:29:59Z", sent(HistoryPeriod.LastWeek))
        assertEquals("2024-02-29T18:30:00Z" to "2024-03-31T18:29:59Z", sent(HistoryPeriod.ThisMonth))
        // LastMonth is the whole previous calendar month, ending on its own last day.
        assertEquals("2024-01-31T18:30:00Z" to "2024-02-29T18:29:59Z", sent(HistoryPeriod.LastMonth))
        // ThreeMonths starts on the same day of the month three months back and ends at the end of
        // today.
        assertEquals("2023-12-30T18:30:00Z" to "2024-03-31T18:29:59Z", sent(HistoryPeriod.ThreeMonths))
        assertEquals(null, HistoryPeriod.Custom.bounds(now))
    }
}
