/*
 * Bundles a view model and one quote into a no-argument callback that passes that quote's id to
 * addInstrument.
 */
package `in`.ixrevia.tradezest.ui.screens.quotes

import `in`.ixrevia.tradezest.data.api.QuoteDto
import `in`.ixrevia.tradezest.ui.viewmodel.QuotesViewModel

private class AddInstrumentAction(
    private val viewModel: QuotesViewModel,
    private val quote: QuoteDto,
) : () -> Unit {
    override fun invoke() {
        viewModel.addInstrument(quote.id)
    }
}
