/*
 * Calls the trade callback with this quote's id and the fixed "buy" string.
 */
package `in`.ixrevia.tradezest.ui.screens.quotes

import `in`.ixrevia.tradezest.data.api.QuoteDto

internal class Row6OpenBuy(
    private val onOpenTrade: (Long, String) -> Unit,
    private val quote: QuoteDto
) : () -> Unit {
    /**
     * The string is hard-coded, so this object only ever requests the buy side.
     */
    override fun invoke() {
        onOpenTrade(quote.id, "buy")
    }
}
