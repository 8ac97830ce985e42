package `in`.ixrevia.tradezest

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import `in`.ixrevia.tradezest.data.ws.TickWebSocketClient
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import `in`.ixrevia.tradezest.ui.navigation.MainTab
import org.junit.Assert.assertEquals
import org.junit.Before
import android.os.Looper
import java.time.Duration
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The app as a user starts it: splash, login, sign in, every tab of the main area, sign out. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w411dp-h891dp")
class MainActivityTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Before fun start() {
        TestBackend.reset()
        ActivityScenario.launch(MainActivity::class.java)
    }

    // The login tagline's shine loops for ever, so the clock is stepped by hand.
    private fun until(matcher: SemanticsMatcher) = rule.waitUntil(20_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        rule.mainClock.advanceTimeByFrame()
        rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun signsInVisitsEveryTabAndSignsOut() {
        rule.mainClock.autoAdvance = false
        until(hasText("Sign in"))
        val fields = rule.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("TZ1001")
        fields[1].performTextInput("Stand-in@123")
        rule.onNodeWithText("Sign in").performClick()

        until(hasText("asha@example.com"))
        // The bottom bar's six tabs; each opens its destination and becomes the selected one.
        MainTab.entries.reversed().forEach { tab ->
            rule.onNode(isSelectable() and hasText(tab.label)).performClick()
            until(isSelected() and hasText(tab.label))
        }

        rule.onNodeWithContentDescription("Sign out").performClick()
        until(hasText("Sign in"))
        // Signed out: the session is cleared and the tick feed stopped.
        val app = ApplicationProvider.getApplicationContext<TradeZestApp>()
        rule.waitUntil(5_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            app.tokenStore.getToken() == null
        }
        assertEquals(TickWebSocketClient.ConnectionState.Idle, app.tickClient.connectionState.value)
    }
}
