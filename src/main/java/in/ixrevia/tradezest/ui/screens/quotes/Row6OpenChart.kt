/*
 * Passes this quote's id to the chart callback, and nothing else about the quote.
 */
package `in`.ixrevia.tradezest.ui.screens.quotes

import `in`.ixrevia.tradezest.data.api.QuoteDto

internal class Row6OpenChart(
    private val onOpenChart: (Long) -> Unit,
    private val quote: QuoteDto
) : () -> Unit {
    /**
     * The quote captured at construction decides which id is sent on every call.
     */
    override fun invoke() {
        onOpenChart(quote.id)
    }
}
