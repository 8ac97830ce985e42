/*
 * Passes this quote's id to the signal callback, and nothing else about the quote.
 */
package `in`.ixrevia.tradezest.ui.screens.quotes

import `in`.ixrevia.tradezest.data.api.QuoteDto

internal class Row6OpenSignal(
    private val onOpenSignal: (Long) -> Unit,
    private val quote: QuoteDto
) : () -> Unit {
    /**
     * The id always comes from the quote captured at construction.
     */
    override fun invoke() {
        onOpenSignal(quote.id)
    }
}
