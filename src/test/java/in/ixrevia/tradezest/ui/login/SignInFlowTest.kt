/*
 * Runs the sign-in flow's screens (splash, login, signup, recovery and forced password change)
 * with real view models and a repository against the StubServer, reset for each test. The helpers
 * wait by polling Compose: until steps one frame when the test holds the main clock, waits for
 * idle, and then checks its condition. type fills text fields in the order they appear on screen.
 * Several tests hold the clock because an animation on the login screen never settles. Results are
 * read from callbacks, from view-model state or from a freshly opened TokenStore, which shows what
 * was persisted.
 */
package `in`.ixrevia.tradezest.ui.login

import android.app.Application
import androidx.compose.material3.windowsizeclass.WindowWidthSizeClass
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import `in`.ixrevia.tradezest.TestBackend
import `in`.ixrevia.tradezest.data.api.NetworkModule
import `in`.ixrevia.tradezest.data.local.TokenStore
import `in`.ixrevia.tradezest.data.repository.TradeZestRepository
import `in`.ixrevia.tradezest.ui.screens.login.ForgotPasswordScreen
import `in`.ixrevia.tradezest.ui.screens.login.LoginScreen
import `in`.ixrevia.tradezest.ui.screens.login.PasswordRequiredScreen
import `in`.ixrevia.tradezest.ui.screens.login.RecoverUserIdScreen
import `in`.ixrevia.tradezest.ui.screens.login.SignupScreen
import `in`.ixrevia.tradezest.ui.screens.splash.SplashScreen
import `in`.ixrevia.tradezest.ui.viewmodel.AccountRecoveryViewModel
import `in`.ixrevia.tradezest.ui.viewmodel.AuthViewModel
import `in`.ixrevia.tradezest.ui.viewmodel.SignupViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The sign-in flow's screens with their real view models and repository against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w411dp-h1400dp") // every form fits without scrolling
class SignInFlowTest {
    /**
     * Fields are built when the test instance is built, so each test has a reset server and its
     * own repository.
     */
    @get:Rule val rule = createComposeRule()
    private val server = TestBackend.reset()
    private val store = TokenStore(ApplicationProvider.getApplicationContext())
    private val repo = TradeZestRepository(NetworkModule.createApi(store), store)

    // Idles the main looper (view-model results) and, when the clock is held, steps one frame.
    private fun until(condition: () -> Boolean) = rule.waitUntil(10_000) {
        // With auto-advance off, the clock only moves here, one frame per poll; otherwise
        // waitForIdle alone lets pending work run.
        if (!rule.mainClock.autoAdvance) rule.mainClock.advanceTimeByFrame()
        rule.waitForIdle()
        condition()
    }

    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    /**
     * Matches on a substring, so a longer message containing the text also counts.
     */
    private fun waitForText(text: String) =
        until { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Value i goes into the i-th text field; for login that is username first, then password.
     */
    private fun type(vararg values: String) =
        values.forEachIndexed { i, v -> rule.onAllNodes(hasSetTextAction())[i].performTextInput(v) }

    /**
     * Shows the splash and returns the boolean it reports: true when it would open the main
     * screen, false for login.
     */
    private fun splash(): Boolean {
        var result: Boolean? = null
        rule.setContent { SplashScreen(repo) { result = it } }
        rule.waitUntil(10_000) { result != null }
        return result!!
    }

    @Test
    fun splashWithoutSessionOpensLogin() = assertFalse(splash())

    @Test
    fun splashWithSavedSessionOpensMain() {
        // Signing in stores a session, so the splash reports true.
        runBlocking { repo.login("TZ1001", "Stand-in@123").getOrThrow() }
        assertEquals(true, splash())
    }

    @Test
    fun newerServerVersionShowsUpdateDialogAndSkipGoesOn() {
        // The server advertises a higher version code and a pre-release name, which the splash
        // shows in its update dialog.
        server.versionCode = 25
        server.versionName = "2.6.0-beta"
        var result: Boolean? = null
        rule.setContent { SplashScreen(repo) { result = it } }
        waitForText("Update Available")
        rule.onNodeWithText("2.6.0").assertExists()
        rule.onNodeWithText("TradeZest 2.6.0-beta is available.").assertExists()
        // Once the installer (or its permission screen) is open, Skip still goes on.
        click("Install Now")
        val app = shadowOf(ApplicationProvider.getApplicationContext<Application>())
        until { app.peekNextStartedActivity() != null }
        click("Skip")
        rule.waitUntil(10_000) { result != null }
        // Skipping continues to login, since no session is saved.
        assertEquals(false, result)
    }

    @Test
    fun signInWithWrongThenGoodPassword() {
        val vm = AuthViewModel(repo)
        var loggedIn = false
        rule.mainClock.autoAdvance = false // the login tagline's shine loops for ever
        rule.setContent { LoginScreen(vm, WindowWidthSizeClass.Compact, { loggedIn = true }, {}, {}, {}) }
        type("TZ1001", "wrong")
        click("Sign in")
        waitForText("These credentials do not match our records.")
        assertFalse(loggedIn)
        // Replaces only the password field, index 1, and keeps the username.
        rule.onAllNodes(hasSetTextAction())[1].performTextReplacement("Stand-in@123")
        click("Sign in")
        until { loggedIn }
        // A successful login saves the username.
        assertEquals("TZ1001", store.savedUsername())
    }

    @Test
    fun signInWithoutKeepingTheSessionHoldsItForThisRunOnly() {
        val vm = AuthViewModel(repo)
        var loggedIn = false
        rule.mainClock.autoAdvance = false
        rule.setContent { LoginScreen(vm, WindowWidthSizeClass.Compact, { loggedIn = true }, {}, {}, {}) }
        type("TZ1001", "Stand-in@123")
        // The only toggleable node is the keep-signed-in switch; the click turns it off.
        rule.onNode(isToggleable()).performClick()
        click("Sign in")
        until { loggedIn }
        assertEquals("TZ1001", runBlocking { repo.me().getOrThrow() }.username)
        // Even after a password change during this run, nothing should be written to storage.
        runBlocking { repo.updatePassword("Stand-in@123", "Fresh@2025", "Fresh@2025").getOrThrow() }
        // A new store reads only persisted values, as after a restart.
        val restarted = TokenStore(ApplicationProvider.getApplicationContext())
        assertNull(restarted.getToken())
        assertEquals("", restarted.savedPassword())
    }

    @Test
    fun signupRequestShowsSubmittedPanel() {
        rule.setContent { SignupScreen(SignupViewModel(repo), onBack = {}) }
        // Name, phone and email, in on-screen order.
        type("Nila Rao", "9876512345", "nila@example.com")
        click("Submit Request")
        waitForText("Request submitted")
    }

    @Test
    fun forgotPasswordShowsTheStatus() {
        rule.setContent { ForgotPasswordScreen(AccountRecoveryViewModel(repo), {}, {}) }
        // Email, then phone.
        type("asha@example.com", "9876543210")
        click("Email temporary password")
        waitForText("A temporary password was sent to that email.")
    }

    @Test
    fun recoverUserIdShowsTheStatus() {
        rule.setContent { RecoverUserIdScreen(AccountRecoveryViewModel(repo), {}, {}) }
        type("asha@example.com", "9876543210")
        click("Email my User ID")
        waitForText("Your User ID has been sent to your registered email address.")
    }

    @Test
    fun forcedPasswordChangeClearsTheFlag() {
        // Requests a temporary password, which makes the server flag the account for a forced
        // change, and captures that password.
        val temporary = TestBackend.temporaryPassword(repo)
        val vm = AuthViewModel(repo)
        vm.onUsernameChange("TZ1001")
        vm.onPasswordChange(temporary)
        // Signs in through the view model directly, without showing the login screen.
        vm.login(keepSignedIn = true)
        until { vm.state.value.user != null }
        assertEquals(true, vm.state.value.user?.mustChangePassword)
        var signedOut = false
        rule.setContent { PasswordRequiredScreen(vm) { signedOut = true } }
        // Current, new and a confirmation that differs; the mismatch message shows before any
        // submit.
        type(temporary, "Fresh@2025", "Fresh@2024")
        rule.onNodeWithText("New password and confirm password do not match.").assertExists()
        // Field 2 is the confirmation; matching it enables a valid update.
        rule.onAllNodes(hasSetTextAction())[2].performTextReplacement("Fresh@2025")
        click("Update password")
        waitForText("Password updated")
        // The server has cleared the flag, and the view model's user reflects that.
        until { vm.state.value.user?.mustChangePassword == false }
        click("Sign out")
        // Sign out calls the callback synchronously.
        assertEquals(true, signedOut)
    }
}
