/*
 * Turns the view model's move call into a one-argument callback by fixing this quote's id.
 */
package `in`.ixrevia.tradezest.ui.screens.quotes

import `in`.ixrevia.tradezest.data.api.QuoteDto
import `in`.ixrevia.tradezest.ui.viewmodel.QuotesViewModel

internal class Row6MoveInstrument(
    private val viewModel: QuotesViewModel,
    private val quote: QuoteDto
) : (Int) -> Unit {
    /**
     * The view model receives direction exactly as given. No range check happens here.
     */
    override fun invoke(direction: Int) {
        viewModel.moveInstrument(quote.id, direction)
    }
}
