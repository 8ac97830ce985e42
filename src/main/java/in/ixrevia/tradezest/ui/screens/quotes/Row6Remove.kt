/*
 * Deletes this quote through the view model and resets the shared expanded-row id to null.
 */
package `in`.ixrevia.tradezest.ui.screens.quotes

import androidx.compose.runtime.MutableState
import `in`.ixrevia.tradezest.data.api.QuoteDto
import `in`.ixrevia.tradezest.ui.viewmodel.QuotesViewModel

internal class Row6Remove(
    private val viewModel: QuotesViewModel,
    private val quote: QuoteDto,
    private val expandedId: MutableState<Long?>
) : () -> Unit {
    /**
     * Removal comes first. Clearing expandedId afterwards collapses every row, not only the
     * removed one, whatever row was expanded.
     */
    override fun invoke() {
        viewModel.removeInstrument(quote.id)
        expandedId.value = null
    }
}
