/*
 * Takes the profile screen through a password change and a sign-out against the reset test
 * backend. The test logs in, refreshes the user on the auth view model, and checks the account
 * details and money figures shown. It then fills the three password fields and signs out. Finally
 * it logs in again with the new password, which proves the change reached the backend.
 */
package `in`.ixrevia.tradezest.ui.profile

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import `in`.ixrevia.tradezest.TestBackend
import `in`.ixrevia.tradezest.data.api.NetworkModule
import `in`.ixrevia.tradezest.data.local.TokenStore
import `in`.ixrevia.tradezest.data.repository.TradeZestRepository
import `in`.ixrevia.tradezest.ui.screens.profile.ProfileScreen
import `in`.ixrevia.tradezest.ui.viewmodel.AuthViewModel
import `in`.ixrevia.tradezest.ui.viewmodel.PositionsViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class ProfileScreenTest {
    @get:Rule val compose = createComposeRule()

    private fun waitFor(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun updatesThePasswordAndSignsOut() {
        TestBackend.reset()
        val store = TokenStore(ApplicationProvider.getApplicationContext())
        val repo = TradeZestRepository(NetworkModule.createApi(store), store)
        runBlocking { repo.login("TZ1001", "Stand-in@123").getOrThrow() }
        val auth = AuthViewModel(repo).apply { refreshUser() } // as MainScaffold does on each destination
        val positions = PositionsViewModel(repo)
        var loggedOut = false
        // Only the second argument sets loggedOut, so the assertion after Sign out shows the
        // screen invoked that callback.
        compose.setContent { ProfileScreen(auth, { loggedOut = true }, {}, positions) }
        waitFor("Asha Verma")
        compose.onNodeWithText("asha@example.com").assertExists()
        compose.onAllNodesWithText("$100,000.00").assertCountEquals(2) // balance and equity

        // The values go to the editable fields in screen order: the current password first, then
        // the new one twice.
        val fields = compose.onAllNodes(hasSetTextAction())
        listOf("Stand-in@123", "Fresh@2025", "Fresh@2025").forEachIndexed { i, v -> fields[i].performTextInput(v) }
        compose.onNodeWithText("Update password").performScrollTo().performClick()
        waitFor("Password updated successfully")

        compose.onNodeWithText("Sign out").performScrollTo().performClick()
        assertTrue(loggedOut)
        // The callback runs before the repository has dropped its session, so this waits for
        // isLoggedIn to turn false before logging in again.
        compose.waitUntil(15_000) { compose.waitForIdle(); !repo.isLoggedIn }
        assertTrue(runBlocking { repo.login("TZ1001", "Fresh@2025") }.isSuccess)
    }
}
