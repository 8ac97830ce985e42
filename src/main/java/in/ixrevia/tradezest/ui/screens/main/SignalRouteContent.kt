/*
 * Shows the signal screen with the view model given at construction. When the caller passes the
 * same instance to the quotes route, a startCompose call made there is visible here.
 */
package `in`.ixrevia.tradezest.ui.screens.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import `in`.ixrevia.tradezest.ui.screens.signal.SignalScreen
import `in`.ixrevia.tradezest.ui.viewmodel.SignalViewModel

// Composable content for the Signal route.
internal class SignalRouteContent(
    private val signalVm: SignalViewModel,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        SignalScreen(signalVm)
    }
}
