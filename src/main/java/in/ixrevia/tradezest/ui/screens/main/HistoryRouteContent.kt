/*
 * Shows the history screen for its navigation destination with the view model given at
 * construction. Every composition of the route therefore reuses that same instance.
 */
package `in`.ixrevia.tradezest.ui.screens.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import `in`.ixrevia.tradezest.ui.screens.history.HistoryScreen
import `in`.ixrevia.tradezest.ui.viewmodel.HistoryViewModel

// Composable content for the History route.
internal class HistoryRouteContent(
    private val historyVm: HistoryViewModel,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        HistoryScreen(historyVm)
    }
}
