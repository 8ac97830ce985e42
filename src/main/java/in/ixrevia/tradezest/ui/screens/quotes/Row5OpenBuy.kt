/*
 * Opens the trade flow for this quote, tagging the call with the literal "buy" side.
 */
package `in`.ixrevia.tradezest.ui.screens.quotes

import `in`.ixrevia.tradezest.data.api.QuoteDto

internal class Row5OpenBuy(
    private val onOpenTrade: (Long, String) -> Unit,
    private val quote: QuoteDto
) : () -> Unit {
    /**
     * Only the quote id and the fixed string go to onOpenTrade. No other quote fields are passed.
     */
    override fun invoke() {
        onOpenTrade(quote.id, "buy")
    }
}
