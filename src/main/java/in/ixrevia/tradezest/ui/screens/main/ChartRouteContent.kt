/*
 * Shows the chart for the instrument whose id comes from the back-stack arguments, and wires the
 * back, buy and sell actions to tabNav.
 */
package `in`.ixrevia.tradezest.ui.screens.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import `in`.ixrevia.tradezest.data.repository.TradeZestRepository
import `in`.ixrevia.tradezest.ui.navigation.Routes
import `in`.ixrevia.tradezest.ui.screens.chart.ChartScreen
import `in`.ixrevia.tradezest.ui.screens.chart.savedChartInterval
import `in`.ixrevia.tradezest.ui.viewmodel.ChartViewModel

// Composable content for the Chart route.
internal class ChartRouteContent(
    private val repository: TradeZestRepository,
    private val tabNav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // If there is no arguments bundle, nothing is composed. Bundle.getLong returns 0 when the
        // id key is missing.
        val id = entry.arguments?.getLong("id") ?: return
        // The view model is stored per back-stack entry, so the factory and the saved interval are
        // used only when it is first created.
        val chartVm: ChartViewModel = viewModel(
            factory = ChartViewModel.factory(repository, id,
                LocalContext.current.savedChartInterval()))
        ChartScreen(chartVm,
            { tabNav.popBackStack() },
            { tabNav.navigate(Routes.trade(id, "buy")) },
            { tabNav.navigate(Routes.trade(id, "sell")) })
    }
}
