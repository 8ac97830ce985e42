/*
 * Acts as a no-argument action that removes this quote's instrument through the view model, then
 * clears the expanded id.
 */
package `in`.ixrevia.tradezest.ui.screens.quotes

import androidx.compose.runtime.MutableState
import `in`.ixrevia.tradezest.data.api.QuoteDto
import `in`.ixrevia.tradezest.ui.viewmodel.QuotesViewModel

internal class RemoveInstrumentAction(
    private val viewModel: QuotesViewModel,
    private val quote: QuoteDto,
    private val expandedId: MutableState<Long?>,
) : () -> Unit {
    override fun invoke() {
        viewModel.removeInstrument(quote.id)
        // The expanded id is set to null whatever it held before, not only when it matched
        // quote.id.
        expandedId.value = null
    }
}
