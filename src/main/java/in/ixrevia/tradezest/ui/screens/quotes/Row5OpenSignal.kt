/*
 * Forwards this quote's id to the signal callback, in the same way as the chart action.
 */
package `in`.ixrevia.tradezest.ui.screens.quotes

import `in`.ixrevia.tradezest.data.api.QuoteDto

internal class Row5OpenSignal(
    private val onOpenSignal: (Long) -> Unit,
    private val quote: QuoteDto
) : () -> Unit {
    /**
     * Only the id leaves this object. The callback gets nothing else from the quote.
     */
    override fun invoke() {
        onOpenSignal(quote.id)
    }
}
