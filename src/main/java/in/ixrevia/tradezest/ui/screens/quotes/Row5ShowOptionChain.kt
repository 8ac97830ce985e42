/*
 * Marks this quote as the one whose option chain should show, by writing its id to shared state.
 */
package `in`.ixrevia.tradezest.ui.screens.quotes

import androidx.compose.runtime.MutableState
import `in`.ixrevia.tradezest.data.api.QuoteDto

internal class Row5ShowOptionChain(
    private val quote: QuoteDto,
    private val optionChainId: MutableState<Long?>
) : () -> Unit {
    /**
     * Overwrites any previous id. Calling again for the same quote writes an equal value.
     */
    override fun invoke() {
        optionChainId.value = quote.id
    }
}
