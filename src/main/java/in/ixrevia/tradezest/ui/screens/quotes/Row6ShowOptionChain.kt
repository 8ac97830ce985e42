/*
 * Sets the shared optionChainId state to this quote's id, selecting whose option chain to show.
 */
package `in`.ixrevia.tradezest.ui.screens.quotes

import androidx.compose.runtime.MutableState
import `in`.ixrevia.tradezest.data.api.QuoteDto

internal class Row6ShowOptionChain(
    private val quote: QuoteDto,
    private val optionChainId: MutableState<Long?>
) : () -> Unit {
    /**
     * Replaces whatever id was set before. Calling it repeatedly for the same quote changes
     * nothing further.
     */
    override fun invoke() {
        optionChainId.value = quote.id
    }
}
