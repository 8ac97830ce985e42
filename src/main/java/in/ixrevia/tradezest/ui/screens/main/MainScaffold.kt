package `in`.ixrevia.tradezest.ui.screens.main

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.windowsizeclass.WindowWidthSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import `in`.ixrevia.tradezest.data.repository.TradeZestRepository
import `in`.ixrevia.tradezest.data.ws.TickWebSocketClient
import `in`.ixrevia.tradezest.ui.navigation.MainTab
import `in`.ixrevia.tradezest.ui.navigation.Routes
import `in`.ixrevia.tradezest.ui.screens.login.PasswordRequiredScreen
import `in`.ixrevia.tradezest.ui.theme.TradeZestColors
import `in`.ixrevia.tradezest.ui.viewmodel.AuthViewModel
import `in`.ixrevia.tradezest.ui.viewmodel.HistoryViewModel
import `in`.ixrevia.tradezest.ui.viewmodel.LeaderboardViewModel
import `in`.ixrevia.tradezest.ui.viewmodel.NewsViewModel
import `in`.ixrevia.tradezest.ui.viewmodel.PositionsViewModel
import `in`.ixrevia.tradezest.ui.viewmodel.QuotesViewModel
import `in`.ixrevia.tradezest.ui.viewmodel.SignalViewModel

/**
 * The signed-in area: header, the tab destinations (plus chart, trade and leaderboard inside the
 * tabs), the bottom bar and the footer ad. The tab view models are created once, for the main back
 * stack entry. While the user must change the password, that screen stands in for the tabs.
 */
@Composable
fun MainScaffold(
    repository: TradeZestRepository,
    tickClient: TickWebSocketClient,
    authViewModel: AuthViewModel,
    windowWidthSizeClass: WindowWidthSizeClass,
    onOpenInstrument: (Long) -> Unit,
    onOpenChart: (Long) -> Unit,
    onTrade: (Long, String) -> Unit,
    onLoggedOut: () -> Unit,
) {
    val quotesVm: QuotesViewModel = viewModel(factory = QuotesViewModel.factory(repository, tickClient))
    val positionsVm: PositionsViewModel = viewModel(factory = PositionsViewModel.factory(repository, tickClient))
    val signalVm: SignalViewModel = viewModel(factory = SignalViewModel.factory(repository))
    val newsVm: NewsViewModel = viewModel(factory = NewsViewModel.factory(repository))
    val historyVm: HistoryViewModel = viewModel(factory = HistoryViewModel.factory(repository))
    val leaderboardVm: LeaderboardViewModel = viewModel(factory = LeaderboardViewModel.factory(repository, tickClient))
    val authState = authViewModel.state.collectAsStateWithLifecycle()
    val connection by tickClient.connectionState.collectAsStateWithLifecycle()

    // The tick feed runs while the main area is started; the user's figures are reloaded each time.
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> {
                    tickClient.start()
                    authViewModel.refreshUser()
                }
                Lifecycle.Event.ON_STOP -> tickClient.stop()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        ObserverDisposable(lifecycleOwner, observer)
    }

    val user = authState.value.user
    if (user?.mustChangePassword == true) {
        PasswordRequiredScreen(viewModel = authViewModel, onSignedOut = onLoggedOut)
        return
    }

    val tabNav = rememberNavController()
    val backStackEntry by tabNav.currentBackStackEntryAsState()
    // Balance, equity and free margin move with trades, so each destination shows fresh figures.
    LaunchedEffect(backStackEntry?.destination?.route) { authViewModel.refreshUser() }
    val quotesRoute = remember { QuotesRouteContent(quotesVm, windowWidthSizeClass, onOpenInstrument, tabNav, signalVm, authState) }
    val signalRoute = remember { SignalRouteContent(signalVm) }
    val historyRoute = remember { HistoryRouteContent(historyVm) }
    val profileRoute = remember { ProfileRouteContent(authViewModel, onLoggedOut, tabNav, positionsVm) }
    val chartRoute = remember { ChartRouteContent(repository, tabNav) }
    val leaderboardRoute = remember { LeaderboardRouteContent(leaderboardVm) }

    Scaffold(
        containerColor = TradeZestColors.Canvas,
        topBar = {
            AppHeader(
                email = user?.email,
                connection = connection,
                showEmailWarning = user?.emailVerified == false,
                onSignOut = {
                    authViewModel.logout()
                    onLoggedOut()
                },
            )
        },
        bottomBar = {
            Column {
                NavigationBar(containerColor = TradeZestColors.Surface) {
                    MainTab.entries.forEach { tab ->
                        NavigationBarItem(
                            selected = backStackEntry?.destination?.route == tab.route,
                            onClick = {
                                // No state is saved or restored: a route pushed over a tab (signal,
                                // leaderboard) would come back under the tab that is tapped.
                                tabNav.navigate(tab.route) {
                                    popUpTo(tabNav.graph.findStartDestination().id)
                                    launchSingleTop = true
                                }
                            },
                            icon = { Icon(tab.siteIcon(), contentDescription = null) },
                            label = { Text(tab.label) },
                            colors = NavigationBarItemDefaults.colors(
                                selectedIconColor = TradeZestColors.Emerald400,
                                selectedTextColor = TradeZestColors.Emerald400,
                                indicatorColor = TradeZestColors.NavActiveSoft,
                                unselectedIconColor = TradeZestColors.Muted,
                                unselectedTextColor = TradeZestColors.Muted,
                            ),
                        )
                    }
                }
                FooterAd()
            }
        },
    ) { padding ->
        NavHost(
            navController = tabNav,
            startDestination = MainTab.Watchlist.route,
            modifier = Modifier.padding(padding),
        ) {
            composable(MainTab.Watchlist.route) { quotesRoute(this, it) }
            composable(MainTab.Signal.route) { signalRoute(this, it) }
            composable(MainTab.Position.route) { PositionsRouteContent(positionsVm, tabNav, signalVm, authState) }
            composable(MainTab.News.route) { NewsRouteContent(newsVm) }
            composable(MainTab.History.route) { historyRoute(this, it) }
            composable(MainTab.Profile.route) { profileRoute(this, it) }
            composable(Routes.Chart, arguments = listOf(navArgument("id") { type = NavType.LongType })) { chartRoute(this, it) }
            composable(
                Routes.Trade,
                arguments = listOf(
                    navArgument("id") { type = NavType.LongType },
                    navArgument("side") { type = NavType.StringType; defaultValue = "buy" },
                ),
            ) { TradeRouteContent(repository, tickClient, tabNav, it) }
            composable(Routes.Leaderboard) { leaderboardRoute(this, it) }
        }
    }
}
