package `in`.ixrevia.tradezest.ui.screens.quotes

import `in`.ixrevia.tradezest.ui.viewmodel.QuotesViewModel

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound to one view model. Each call forwards the text to its onSearchQuery.
 */
private class SearchQueryReference(
    receiver: QuotesViewModel,
) : FunctionReferenceImpl(1, receiver, QuotesViewModel::class.java, "onSearchQuery", "onSearchQuery(Ljava/lang/String;)V", 0), (String) -> Unit {
    override fun invoke(p1: String) {
        (receiver as QuotesViewModel).onSearchQuery(p1)
    }
}
