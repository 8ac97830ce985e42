/*
 * Builds the app's single navigation graph. It starts at a splash route that sends the user either
 * to the signed-in main area or to the login flow, and from main it opens instrument, chart and
 * trade routes keyed by a Long id. The same repository and tick client are handed to every view
 * model factory, and one AuthViewModel is shared by login and main. Routes that end a stage pop
 * their origin off the back stack, so Back never returns to splash, login or main after moving on.
 */
package `in`.ixrevia.tradezest.ui.navigation

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.material3.windowsizeclass.WindowSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import `in`.ixrevia.tradezest.data.repository.TradeZestRepository
import `in`.ixrevia.tradezest.data.ws.TickWebSocketClient
import `in`.ixrevia.tradezest.ui.screens.chart.ChartScreen
import `in`.ixrevia.tradezest.ui.screens.chart.savedChartInterval
import `in`.ixrevia.tradezest.ui.screens.instrument.InstrumentDetailScreen
import `in`.ixrevia.tradezest.ui.screens.login.ForgotPasswordScreen
import `in`.ixrevia.tradezest.ui.screens.login.LoginScreen
import `in`.ixrevia.tradezest.ui.screens.login.RecoverUserIdScreen
import `in`.ixrevia.tradezest.ui.screens.login.SignupScreen
import `in`.ixrevia.tradezest.ui.screens.main.MainScaffold
import `in`.ixrevia.tradezest.ui.screens.splash.SplashScreen
import `in`.ixrevia.tradezest.ui.screens.trade.TradeScreen
import `in`.ixrevia.tradezest.ui.theme.TradeZestColors
import `in`.ixrevia.tradezest.ui.viewmodel.AccountRecoveryViewModel
import `in`.ixrevia.tradezest.ui.viewmodel.AuthViewModel
import `in`.ixrevia.tradezest.ui.viewmodel.ChartViewModel
import `in`.ixrevia.tradezest.ui.viewmodel.InstrumentViewModel
import `in`.ixrevia.tradezest.ui.viewmodel.SignupViewModel
import `in`.ixrevia.tradezest.ui.viewmodel.TradeViewModel

@Composable
fun TradeZestNavHost(
    repository: TradeZestRepository,
    tickClient: TickWebSocketClient,
    windowSizeClass: WindowSizeClass
) {
    val navController = rememberNavController()
    // Created here, outside any destination, so this instance is not tied to a back stack entry
    // and survives login being popped when the user moves to main.
    val authViewModel: AuthViewModel = viewModel(factory = AuthViewModel.factory(repository))
    val widthSizeClass = windowSizeClass.widthSizeClass

    Surface(modifier = Modifier.fillMaxSize(), color = TradeZestColors.Canvas) {
        // Every launch passes through SplashScreen, whose callback alone decides between main and
        // login.
        NavHost(navController = navController, startDestination = Routes.Splash) {
            composable(Routes.Splash) {
                SplashScreen(repository = repository) { authenticated ->
                    navController.navigate(if (authenticated) Routes.Main else Routes.Login) {
                        // Removing splash inclusively means Back from main or login leaves the
                        // graph instead of replaying the splash check.
                        popUpTo(Routes.Splash) { inclusive = true }
                    }
                }
            }
            composable(Routes.Login) {
                LoginScreen(
                    viewModel = authViewModel,
                    windowWidthSizeClass = widthSizeClass,
                    onLoggedIn = {
                        navController.navigate(Routes.Main) {
                            // After a successful login, the login entry is removed, so Back from
                            // main cannot reopen the login form.
                            popUpTo(Routes.Login) { inclusive = true }
                        }
                    },
                    onSignup = { navController.navigate(Routes.Signup) },
                    onForgotPassword = { navController.navigate(Routes.ForgotPassword) },
                    onForgotUserId = { navController.navigate(Routes.RecoverUserId) }
                )
            }
            composable(Routes.ForgotPassword) {
                // Obtained inside the destination, so the model is scoped to this back stack
                // entry: forgot-password and recover-user-id each get their own
                // AccountRecoveryViewModel and share no state.
                val model: AccountRecoveryViewModel = viewModel(factory = AccountRecoveryViewModel.factory(repository))
                ForgotPasswordScreen(
                    viewModel = model,
                    onBackToLogin = { navController.popBackStack() },
                    onForgotUserId = { navController.navigate(Routes.RecoverUserId) }
                )
            }
            composable(Routes.RecoverUserId) {
                val model: AccountRecoveryViewModel = viewModel(factory = AccountRecoveryViewModel.factory(repository))
                RecoverUserIdScreen(
                    viewModel = model,
                    onBackToLogin = { navController.popBackStack(Routes.Login, inclusive = false, saveState = false) },
                    onForgotPassword = { navController.navigate(Routes.ForgotPassword) }
                )
            }
            composable(Routes.Signup) {
                val model: SignupViewModel = viewModel(factory = SignupViewModel.factory(repository))
                SignupScreen(viewModel = model, onBack = { navController.popBackStack() })
            }
            composable(Routes.Main) {
                // onLoggedOut pops main inclusively before showing login, so after logout the back
                // stack holds only login.
                MainScaffold(
                    repository = repository,
                    tickClient = tickClient,
                    authViewModel = authViewModel,
                    windowWidthSizeClass = widthSizeClass,
                    onOpenInstrument = { navController.navigate(Routes.instrument(it)) },
                    onOpenChart = { navController.navigate(Routes.chart(it)) },
                    onTrade = { instrumentId, side -> navController.navigate(Routes.trade(instrumentId, side)) },
                    onLoggedOut = { navController.navigate(Routes.Login) { popUpTo(Routes.Main) { inclusive = true } } }
                )
            }
            // The id is declared as a Long, so the path segment must parse as one. If the
            // arguments bundle is null, the destination renders nothing.
            composable(Routes.InstrumentDetail, arguments = listOf(navArgument("id") { type = NavType.LongType })) { entry ->
                val id = entry.arguments?.getLong("id") ?: return@composable
                // The factory receives the id, and each instrument back stack entry keeps its own
                // model, so two instruments opened in sequence do not share state.
                val model: InstrumentViewModel = viewModel(factory = InstrumentViewModel.factory(repository, id))
                InstrumentDetailScreen(
                    viewModel = model,
                    onBack = { navController.popBackStack() },
                    onOpenChart = { navController.navigate(Routes.chart(id)) },
                    onBuy = { navController.navigate(Routes.trade(id, "buy")) },
                    onSell = { navController.navigate(Routes.trade(id, "sell")) }
                )
            }
            composable(Routes.Chart, arguments = listOf(navArgument("id") { type = NavType.LongType })) { entry ->
                val id = entry.arguments?.getLong("id") ?: return@composable
                val context = LocalContext.current
                // The factory runs only when the model is first created for this entry, so the
                // saved interval is read once. Later changes to it do not reach an existing chart
                // model.
                val model: ChartViewModel = viewModel(
                    factory = ChartViewModel.factory(repository, id, context.savedChartInterval())
                )
                ChartScreen(
                    viewModel = model,
                    onBack = { navController.popBackStack() },
                    onBuy = { navController.navigate(Routes.trade(id, "buy")) },
                    onSell = { navController.navigate(Routes.trade(id, "sell")) }
                )
            }
            // The side is an optional query argument. "trade/42?side=sell" yields id 42 and side
            // "sell", while "trade/42" falls back to the default "buy".
            composable(
                Routes.Trade,
                arguments = listOf(
                    navArgument("id") { type = NavType.LongType },
                    navArgument("side") { type = NavType.StringType; defaultValue = "buy" }
                )
            ) { entry ->
                val id = entry.arguments?.getLong("id") ?: return@composable
                // The "buy" fallback matches the declared defaultValue, so both paths agree when
                // side is absent.
                val side = entry.arguments?.getString("side") ?: "buy"
                // The factory is given no side, so the side must be applied after the model is
                // created.
                val model: TradeViewModel = viewModel(factory = TradeViewModel.factory(repository, id, tickClient))
                // Keyed on side, this calls setSide when the destination first composes and again
                // only if side changes, not on every recomposition.
                LaunchedEffect(side) { model.setSide(side) }
                TradeScreen(viewModel = model, onBack = { navController.popBackStack() })
            }
        }
    }
}
