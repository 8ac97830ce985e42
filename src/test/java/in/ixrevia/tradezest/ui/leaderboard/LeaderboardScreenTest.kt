/*
 * Renders LeaderboardScreen with a real LeaderboardViewModel over the signed-in seed account, with
 * prices held still. It waits for the first poll to show the seeded ranking, then moves instrument
 * 8 on the server and waits for a later poll to bring a rank change, shown by the ▲ marker and by
 * a new leader in the view model's state.
 */
package `in`.ixrevia.tradezest.ui.leaderboard

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import `in`.ixrevia.tradezest.TestBackend
import `in`.ixrevia.tradezest.data.api.NetworkModule
import `in`.ixrevia.tradezest.data.local.TokenStore
import `in`.ixrevia.tradezest.data.repository.TradeZestRepository
import `in`.ixrevia.tradezest.ui.screens.leaderboard.LeaderboardScreen
import `in`.ixrevia.tradezest.ui.viewmodel.LeaderboardViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class LeaderboardScreenTest {
    @get:Rule val compose = createComposeRule()

    @Test
    fun showsTheRankingAndARankMoveBetweenPolls() {
        val server = TestBackend.reset().apply { walking = false }
        val store = TokenStore(ApplicationProvider.getApplicationContext())
        val repo = TradeZestRepository(NetworkModule.createApi(store), store)
        // Signs in before the view model exists, so its first poll is already authenticated.
        runBlocking { repo.login("TZ1001", "Stand-in@123").getOrThrow() }
        val vm = LeaderboardViewModel(repo)
        compose.setContent { LeaderboardScreen(vm) }
        // Waits up to 15 s until the row for TZ1003 appears, which means the first poll has drawn.
        compose.waitUntil(15_000) { compose.onAllNodesWithText("TZ1003").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("RANK").assertExists()
        // Seeded ranking: TZ1002 leads and the signed-in user TZ1001 is last.
        assertEquals(listOf("TZ1002", "TZ1003", "TZ1001"), vm.state.value.items.map { it.username })

        // Gold up 4,000 puts TZ1003's long gold leg far ahead; the next poll moves it to the top.
        server.movePrice(8, 80_450.0)
        // The ▲ marker appears only once a poll returns a rank above the previous one.
        compose.waitUntil(15_000) { compose.onAllNodesWithText("▲").fetchSemanticsNodes().isNotEmpty() }
        assertEquals("TZ1003", vm.state.value.items.first().username)
    }
}
