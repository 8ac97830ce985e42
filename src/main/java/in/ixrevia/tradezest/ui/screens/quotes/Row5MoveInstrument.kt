/*
 * Binds one quote's id to the view model's reorder call, so a row only has to supply a direction.
 */
package `in`.ixrevia.tradezest.ui.screens.quotes

import `in`.ixrevia.tradezest.data.api.QuoteDto
import `in`.ixrevia.tradezest.ui.viewmodel.QuotesViewModel

internal class Row5MoveInstrument(
    private val viewModel: QuotesViewModel,
    private val quote: QuoteDto
) : (Int) -> Unit {
    /**
     * direction is passed through unchanged. This class never checks or limits its value.
     */
    override fun invoke(direction: Int) {
        viewModel.moveInstrument(quote.id, direction)
    }
}
