/*
 * Immutable quote state that starts as loading, with no error and no quote.
 */
package `in`.ixrevia.tradezest.ui.viewmodel

import `in`.ixrevia.tradezest.data.api.QuoteDto

data class InstrumentUiState(
    val loading: Boolean = true,
    val error: String? = null,
    val quote: QuoteDto? = null,
)
