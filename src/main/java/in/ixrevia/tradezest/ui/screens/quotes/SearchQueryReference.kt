/*
 * Adapts the view model's onSearchQuery to a plain string callback, forwarding each query
 * unchanged.
 */
package `in`.ixrevia.tradezest.ui.screens.quotes

import `in`.ixrevia.tradezest.ui.viewmodel.QuotesViewModel

private class SearchQueryReference(
    private val receiver: QuotesViewModel,
) : (String) -> Unit {
    override fun invoke(query: String) {
        receiver.onSearchQuery(query)
    }
}
