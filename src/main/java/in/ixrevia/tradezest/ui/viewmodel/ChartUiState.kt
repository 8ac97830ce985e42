/*
 * Immutable chart screen state: candle list, optional quote, error text and interval, starting
 * with loading set to true.
 */
package `in`.ixrevia.tradezest.ui.viewmodel

import `in`.ixrevia.tradezest.data.api.CandleDto
import `in`.ixrevia.tradezest.data.api.QuoteDto

data class ChartUiState(
    val loading: Boolean = true,
    val error: String? = null,
    val candles: List<CandleDto> = emptyList(),
    val quote: QuoteDto? = null,
    val interval: String = "15m"
)
