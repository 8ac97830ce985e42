/*
 * Forwards this quote's id to the chart callback, so the row itself needs no id.
 */
package `in`.ixrevia.tradezest.ui.screens.quotes

import `in`.ixrevia.tradezest.data.api.QuoteDto

internal class Row5OpenChart(
    private val onOpenChart: (Long) -> Unit,
    private val quote: QuoteDto
) : () -> Unit {
    /**
     * Only quote.id is passed. The rest of the quote stays in this object.
     */
    override fun invoke() {
        onOpenChart(quote.id)
    }
}
