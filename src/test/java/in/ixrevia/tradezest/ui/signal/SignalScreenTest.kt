/*
 * Takes one price signal through its whole life on the signal screen against the reset test
 * backend. First it checks the empty state. Then it opens the compose sheet for instrument 4
 * directly on the view model, enters a target, and saves it. Last it deletes the signal. After
 * saving and after deleting, the backend's price alerts are read back through the repository to
 * check what was stored.
 */
package `in`.ixrevia.tradezest.ui.signal

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import `in`.ixrevia.tradezest.TestBackend
import `in`.ixrevia.tradezest.data.api.NetworkModule
import `in`.ixrevia.tradezest.data.local.TokenStore
import `in`.ixrevia.tradezest.data.repository.TradeZestRepository
import `in`.ixrevia.tradezest.ui.screens.signal.SignalScreen
import `in`.ixrevia.tradezest.ui.viewmodel.SignalViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class SignalScreenTest {
    @get:Rule val compose = createComposeRule()

    private fun waitFor(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun signalIsComposedSavedAndDeleted() {
        TestBackend.reset().walking = false
        val store = TokenStore(ApplicationProvider.getApplicationContext())
        val repo = TradeZestRepository(NetworkModule.createApi(store), store)
        runBlocking { repo.login("TZ1001", "Stand-in@123").getOrThrow() }
        val vm = SignalViewModel(repo)
        compose.setContent { SignalScreen(vm) }
        waitFor("No signals yet. Add one from the watchlist or your positions.")

        // The compose sheet is opened through the view model, not by a tap, and it labels
        // instrument 4 as RELIANCE.
        vm.startCompose(4)
        waitFor("RELIANCE")
        // onNode needs exactly one editable field on screen. The replacement overwrites whatever
        // value the sheet filled in.
        compose.onNode(hasSetTextAction()).performTextReplacement("1400")
        compose.onNodeWithText("Save signal").performClick()
        waitFor("above $1,400.00")
        // The target of 1400 is stored in minor units, 1400 × 100 = 140000, and the saved row
        // reads "above $1,400.00".
        assertEquals(140_000L, runBlocking { repo.priceAlerts().getOrThrow() }.single().targetPriceMinor)

        compose.onNodeWithText("Delete").performClick()
        waitFor("No signals yet. Add one from the watchlist or your positions.")
        assertEquals(emptyList<Any>(), runBlocking { repo.priceAlerts().getOrThrow() })
    }
}
