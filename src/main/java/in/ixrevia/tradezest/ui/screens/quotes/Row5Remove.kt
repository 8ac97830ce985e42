/*
 * Removes this quote through the view model, then clears the shared expanded-row state.
 */
package `in`.ixrevia.tradezest.ui.screens.quotes

import androidx.compose.runtime.MutableState
import `in`.ixrevia.tradezest.data.api.QuoteDto
import `in`.ixrevia.tradezest.ui.viewmodel.QuotesViewModel

internal class Row5Remove(
    private val viewModel: QuotesViewModel,
    private val quote: QuoteDto,
    private val expandedId: MutableState<Long?>
) : () -> Unit {
    /**
     * The view model is called first. expandedId is then set to null even when another row was
     * expanded, so every row ends up collapsed.
     */
    override fun invoke() {
        viewModel.removeInstrument(quote.id)
        expandedId.value = null
    }
}
