/*
 * Shows the positions screen for the current user and turns its chart, trade and signal callbacks
 * into navigation on the tab controller; the signal path calls startCompose on the signal view
 * model before moving to the signal tab with single-top launch.
 */
package `in`.ixrevia.tradezest.ui.screens.main

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavHostController

import `in`.ixrevia.tradezest.ui.navigation.MainTab
import `in`.ixrevia.tradezest.ui.navigation.Routes
import `in`.ixrevia.tradezest.ui.screens.positions.PositionsScreen
import `in`.ixrevia.tradezest.ui.viewmodel.AuthUiState
import `in`.ixrevia.tradezest.ui.viewmodel.PositionsViewModel
import `in`.ixrevia.tradezest.ui.viewmodel.SignalViewModel

@Composable
fun PositionsRouteContent(positionsVm: PositionsViewModel, tabNav: NavHostController, signalVm: SignalViewModel, authState: State<AuthUiState>) {
    // Reading the state's value here makes this composable recompose when the auth user changes.
    val user = authState.value.user
    PositionsScreen(
        vm = positionsVm, user = user,
        onChart = { id -> tabNav.navigate(Routes.chart(id)) },
        onTrade = { id, side -> tabNav.navigate(Routes.trade(id, side)) },
        onSignal = { id -> signalVm.startCompose(id); tabNav.navigate(MainTab.Signal.route) { launchSingleTop = true } },
    )
}
