/*
 * Calls the trade callback with this quote's id and the fixed "sell" string.
 */
package `in`.ixrevia.tradezest.ui.screens.quotes

import `in`.ixrevia.tradezest.data.api.QuoteDto

internal class Row6OpenSell(
    private val onOpenTrade: (Long, String) -> Unit,
    private val quote: QuoteDto
) : () -> Unit {
    /**
     * Shares onOpenTrade with the buy action. Only the side string tells them apart.
     */
    override fun invoke() {
        onOpenTrade(quote.id, "sell")
    }
}
