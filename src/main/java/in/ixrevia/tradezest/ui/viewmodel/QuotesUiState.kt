/*
 * Holds everything the quotes screen draws: the quote list, the live socket's connection state,
 * the sort order, the search panel and the option chain.
 */
package `in`.ixrevia.tradezest.ui.viewmodel

import `in`.ixrevia.tradezest.data.api.OptionChainDto
import `in`.ixrevia.tradezest.data.api.QuoteDto
import `in`.ixrevia.tradezest.data.ws.TickWebSocketClient

/**
 * Loading defaults to true, so the first frame shows loading before any data arrives; each
 * option-chain field has its own loading and error.
 */
data class QuotesUiState(
  val loading: Boolean = true,
  val error: String? = null,
  val quotes: List<QuoteDto> = emptyList(),
  val connection: TickWebSocketClient.ConnectionState = TickWebSocketClient.ConnectionState.Idle,
  val sort: QuoteSort = QuoteSort.Custom,
  val searchOpen: Boolean = false,
  val searchQuery: String = "",
  val searchResults: List<QuoteDto> = emptyList(),
  val searching: Boolean = false,
  val optionChain: OptionChainDto? = null,
  val optionChainLoading: Boolean = false,
  val optionChainError: String? = null,
)
