/*
 * Shows the leaderboard screen with the view model given at construction. Unlike the chart route,
 * it does not create a view model for each back-stack entry.
 */
package `in`.ixrevia.tradezest.ui.screens.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import `in`.ixrevia.tradezest.ui.screens.leaderboard.LeaderboardScreen
import `in`.ixrevia.tradezest.ui.viewmodel.LeaderboardViewModel

// Composable content for the Leaderboard route.
internal class LeaderboardRouteContent(
    private val leaderboardVm: LeaderboardViewModel,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        LeaderboardScreen(leaderboardVm)
    }
}
