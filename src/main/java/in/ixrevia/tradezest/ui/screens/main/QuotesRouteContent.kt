/*
 * Shows the quotes screen for its tab destination and turns the screen's callbacks into route
 * changes on tabNav. Each composition reads authState.value, so the greeting follows the current
 * signed-in user. Chart and trade actions push routes built from the instrument id; for example,
 * id 42 with side "buy" gives trade/42?side=buy. The signal action first updates signalVm and then
 * switches tabs.
 */
package `in`.ixrevia.tradezest.ui.screens.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import `in`.ixrevia.tradezest.ui.components.displayFirstName
import `in`.ixrevia.tradezest.ui.navigation.MainTab
import `in`.ixrevia.tradezest.ui.navigation.Routes
import `in`.ixrevia.tradezest.ui.screens.quotes.QuotesScreen
import `in`.ixrevia.tradezest.ui.viewmodel.AuthUiState
import `in`.ixrevia.tradezest.ui.viewmodel.QuotesViewModel
import `in`.ixrevia.tradezest.ui.viewmodel.SignalViewModel

// Composable content for the Quotes route.
internal class QuotesRouteContent(
    private val quotesVm: QuotesViewModel,
    private val widthSizeClass: androidx.compose.material3.windowsizeclass.WindowWidthSizeClass,
    private val onOpenInstrument: (Long) -> Unit,
    private val tabNav: NavHostController,
    private val signalVm: SignalViewModel,
    private val authState: State<AuthUiState>,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        QuotesScreen(
            quotesVm,
            widthSizeClass,
            displayFirstName(authState.value.user?.name),
            onOpenInstrument,
            { id -> tabNav.navigate(Routes.chart(id)) },
            { id, side -> tabNav.navigate(Routes.trade(id, side)) },
            { id ->
                // Opens the Signal tab with a new signal for this instrument
                signalVm.startCompose(id)
                // startCompose runs before the navigation, so the view model already holds the
                // instrument when the tab appears. launchSingleTop stops repeated taps from
                // stacking another Signal destination that is already on top.
                tabNav.navigate(MainTab.Signal.route) { launchSingleTop = true }
            },
        )
    }
}
