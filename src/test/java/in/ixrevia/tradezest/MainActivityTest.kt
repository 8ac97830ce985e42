package `in`.ixrevia.tradezest

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import `in`.ixrevia.tradezest.ui.navigation.MainTab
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
@Config(sdk = [35])
class MainActivityTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Before fun start() {
        TestBackend.reset()
        ActivityScenario.launch(MainActivity::class.java)
    }

    // The login tagline's shine loops for ever, so the clock is stepped by hand.
    private fun waitForText(text: String) = rule.waitUntil(20_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        rule.mainClock.advanceTimeByFrame()
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun signsInVisitsEveryTabAndSignsOut() {
        rule.mainClock.autoAdvance = false
        waitForText("Sign in")
        val fields = rule.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("TZ1001")
        fields[1].performTextInput("Stand-in@123")
        rule.onNodeWithText("Sign in").performClick()

        waitForText("asha@example.com")
        MainTab.entries.forEach { rule.onNodeWithText(it.label).assertExists() }
        MainTab.entries.reversed().forEach { tab ->
            rule.onNodeWithText(tab.label).performClick()
            rule.waitForIdle()
        }

        rule.onNodeWithContentDescription("Sign out").performClick()
        waitForText("Sign in")
    }
}
