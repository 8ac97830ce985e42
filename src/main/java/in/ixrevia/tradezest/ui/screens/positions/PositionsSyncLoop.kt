/*
 * Repeats sync followed by a 3000 ms pause until the calling coroutine is cancelled.
 */
package `in`.ixrevia.tradezest.ui.screens.positions

import `in`.ixrevia.tradezest.ui.viewmodel.PositionsViewModel
import kotlinx.coroutines.delay

suspend fun syncPositionsPeriodically(viewModel: PositionsViewModel) {
    while (true) {
        viewModel.sync()
        delay(3000)
    }
}
