/*
 * Opens the trade flow for this quote with the literal "sell" side, mirroring the buy action.
 */
package `in`.ixrevia.tradezest.ui.screens.quotes

import `in`.ixrevia.tradezest.data.api.QuoteDto

internal class Row5OpenSell(
    private val onOpenTrade: (Long, String) -> Unit,
    private val quote: QuoteDto
) : () -> Unit {
    /**
     * Calls the same onOpenTrade as the buy action. Only the string argument differs.
     */
    override fun invoke() {
        onOpenTrade(quote.id, "sell")
    }
}
