/*
 * Immutable state for trade and order history lists, an optional balance, an error message and a
 * loading flag.
 */
package `in`.ixrevia.tradezest.ui.viewmodel

import `in`.ixrevia.tradezest.data.api.OrderHistoryDto
import `in`.ixrevia.tradezest.data.api.TradeHistoryDto

data class HistoryUiState(
    val loading: Boolean = true,
    val error: String? = null,
    val deals: List<TradeHistoryDto> = emptyList(),
    val orders: List<OrderHistoryDto> = emptyList(),
    val balance: Double? = null,
)
