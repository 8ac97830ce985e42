/*
 * Immutable snapshot of a trade screen's status, messages, quote, order side, quantity text and
 * free margin.
 */
package `in`.ixrevia.tradezest.ui.viewmodel

import `in`.ixrevia.tradezest.data.api.QuoteDto

/**
 * Defaults begin in loading state with a buy of quantity "1".
 */
data class TradeUiState(
    val loading: Boolean = true,
    val submitting: Boolean = false,
    val error: String? = null,
    val success: String? = null,
    val quote: QuoteDto? = null,
    val side: String = "buy",
    val quantity: String = "1",
    val freeMargin: Double? = null,
)
