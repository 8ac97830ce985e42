/*
 * Passes a refresh request straight on to the chart view model.
 */
package `in`.ixrevia.tradezest.ui.screens.chart

import `in`.ixrevia.tradezest.ui.viewmodel.ChartViewModel

internal fun refreshFromViewModel(viewModel: ChartViewModel) {
    viewModel.refresh()
}
