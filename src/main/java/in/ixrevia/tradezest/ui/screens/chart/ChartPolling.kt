/*
 * Asks the view model for a fresh quote, then waits one second, in an endless loop.
 */
package `in`.ixrevia.tradezest.ui.screens.chart

import `in`.ixrevia.tradezest.ui.viewmodel.ChartViewModel
import kotlinx.coroutines.delay

/**
 * Returns only when the caller's coroutine is cancelled, which delay checks on each pass.
 */
internal suspend fun pollQuotes(viewModel: ChartViewModel) {
    while (true) {
        viewModel.pollQuote()
        delay(1_000)
    }
}
