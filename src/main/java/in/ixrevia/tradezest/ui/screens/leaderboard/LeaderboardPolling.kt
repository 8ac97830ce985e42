package `in`.ixrevia.tradezest.ui.screens.leaderboard

import `in`.ixrevia.tradezest.ui.viewmodel.LeaderboardViewModel
import kotlinx.coroutines.delay

/** Polls the leaderboard once per second. */
suspend fun pollLeaderboard(viewModel: LeaderboardViewModel) {
    // Runs until the calling coroutine is cancelled; delay() checks for cancellation.
    while (true) {
        viewModel.poll()
        delay(1000)
    }
}
