package `in`.ixrevia.tradezest.ui.screens.main

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import `in`.ixrevia.tradezest.data.repository.TradeZestRepository
import `in`.ixrevia.tradezest.data.ws.TickWebSocketClient
import `in`.ixrevia.tradezest.ui.screens.trade.TradeScreen
import `in`.ixrevia.tradezest.ui.viewmodel.TradeViewModel

@Composable
fun TradeRouteContent(repository: TradeZestRepository, tickClient: TickWebSocketClient, tabNav: NavHostController, entry: NavBackStackEntry) {
    // A missing "side" argument opens the trade as a buy.
    val side = entry.arguments?.getString("side") ?: "buy"
    // Nothing is shown when the route carries no arguments.
    val id = entry.arguments?.getLong("id") ?: return
    val vm: TradeViewModel = viewModel(factory = TradeViewModel.factory(repository, id, tickClient))
    // Keyed on side, so the side is set once per side value rather than on every recomposition.
    LaunchedEffect(side) { setTradeSide(vm, side) }
    TradeScreen(viewModel = vm, onBack = { tabNav.popBackStack() })
}
