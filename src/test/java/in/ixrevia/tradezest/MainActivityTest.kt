package `in`.ixrevia.tradezest

import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import `in`.ixrevia.tradezest.data.api.PlaceOrderRequest
import `in`.ixrevia.tradezest.data.ws.TickWebSocketClient
import `in`.ixrevia.tradezest.ui.components.formatPrice
import `in`.ixrevia.tradezest.ui.navigation.MainTab
import java.time.Duration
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

/** The app as a user starts it: splash, login, sign in, the main area, sign out. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w411dp-h891dp")
class MainActivityTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<TradeZestApp>()

    @Before fun start() {
        TestBackend.reset()
        ActivityScenario.launch(MainActivity::class.java)
        rule.mainClock.autoAdvance = false // the login tagline's shine loops for ever
    }

    private fun until(condition: () -> Boolean) = rule.waitUntil(20_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        rule.mainClock.advanceTimeByFrame()
        condition()
    }

    private fun until(matcher: SemanticsMatcher) = until { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    private fun signIn(password: String, userId: String = "TZ1001") {
        until(hasText("Sign in"))
        val fields = rule.onAllNodes(hasSetTextAction())
        fields[0].performTextInput(userId)
        fields[1].performTextInput(password)
        rule.onNodeWithText("Sign in").performClick()
    }

    private fun tab(tab: MainTab) = rule.onNode(isSelectable() and hasText(tab.label))

    @Test
    fun signsInVisitsEveryTabAndSignsOut() {
        signIn("Stand-in@123")
        until(hasText("asha@example.com"))
        rule.onNodeWithContentDescription("Verify your email").assertDoesNotExist()
        // The bottom bar's six tabs; each opens its destination and becomes the selected one.
        MainTab.entries.reversed().forEach { tab ->
            tab(tab).performClick()
            until(isSelected() and hasText(tab.label))
        }

        rule.onNodeWithContentDescription("Sign out").performClick()
        until(hasText("Sign in"))
        // Signed out: the session is cleared and the tick feed stopped.
        until { app.tokenStore.getToken() == null }
        assertEquals(TickWebSocketClient.ConnectionState.Idle, app.tickClient.connectionState.value)
    }

    @Test
    fun rowOpensTheInstrumentAndItsSellOpensTheTrade() {
        signIn("Ravi@2024", "TZ1002") // the seed user whose email is not verified
        until(hasText("ravi@example.com"))
        rule.onNodeWithContentDescription("Verify your email").assertExists()
        until(hasText("NIFTY FUT"))
        rule.onAllNodesWithText("NIFTY FUT").onFirst().performClick()
        until(hasText("Lot size"))
        rule.onNodeWithText("S").performClick()
        until(hasText("Place sell order"))
    }

    @Test
    fun aTabShowsItsOwnScreenAfterARowsSignal() {
        signIn("Stand-in@123")
        until(hasText("RELIANCE"))
        rule.onAllNodes(hasText("Signal") and !isSelectable()).onFirst().performScrollTo().performClick()
        until(isSelected() and hasText(MainTab.Signal.label))
        tab(MainTab.Watchlist).performClick()
        until(isSelected() and hasText(MainTab.Watchlist.label))
        until(hasText("RELIANCE"))
    }

    @Test
    fun aPositionOpenedAfterSignInCountsInProfileEquity() {
        TestBackend.server.walking = false
        signIn("Stand-in@123")
        until(hasText("RELIANCE"))
        runBlocking { app.repository.placeOrder(PlaceOrderRequest(4, "buy", 10)).getOrThrow() }
        TestBackend.server.movePrice(4, 1_300.4)
        val equity = runBlocking { app.repository.me().getOrThrow().equity }
        tab(MainTab.Profile).performClick()
        until(hasText(formatPrice(equity)))
    }

    @Test
    fun flaggedUserMustChangeThePasswordBeforeTheTabs() {
        signIn(TestBackend.temporaryPassword(app.repository))
        until(hasText("Update password"))
        assertTrue(rule.onAllNodes(isSelectable() and hasText(MainTab.Watchlist.label)).fetchSemanticsNodes().isEmpty())
    }
}
