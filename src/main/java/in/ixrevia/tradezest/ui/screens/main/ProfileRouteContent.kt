/*
 * Shows the profile screen with the auth and positions view models and two exits. One is
 * onLoggedOut, which the caller supplies, and the other is a leaderboard action that pushes a
 * route onto tabNav.
 */
package `in`.ixrevia.tradezest.ui.screens.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import `in`.ixrevia.tradezest.ui.navigation.Routes
import `in`.ixrevia.tradezest.ui.screens.profile.ProfileScreen
import `in`.ixrevia.tradezest.ui.viewmodel.AuthViewModel
import `in`.ixrevia.tradezest.ui.viewmodel.PositionsViewModel

// Composable content for the Profile route.
internal class ProfileRouteContent(
    private val authViewModel: AuthViewModel,
    private val onLoggedOut: () -> Unit,
    private val tabNav: NavHostController,
    private val positionsVm: PositionsViewModel,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // navigate without popUpTo pushes the leaderboard on top of this destination, so going
        // back returns here.
        ProfileScreen(authViewModel, onLoggedOut, { tabNav.navigate(Routes.Leaderboard) },
            positionsVm)
    }
}
