/*
 * Drives a trade screen for one instrument. It loads the quote and the user's free margin once,
 * then keeps the quote's bid, ask and last price fresh from WebSocket ticks, WebSocket quote lists
 * and a 500 ms poll. All three sources pass through mergeBook into one StateFlow. Book updates do
 * nothing until a quote has loaded, because mergeBook needs one to merge into. Order entry edits
 * side and quantity in the same state, and submit validates, marks the state as submitting, places
 * the order and records a success or error message.
 */
package `in`.ixrevia.tradezest.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import `in`.ixrevia.tradezest.data.api.PlaceOrderRequest
import `in`.ixrevia.tradezest.data.api.QuoteDto
import `in`.ixrevia.tradezest.data.api.TickEventDto
import `in`.ixrevia.tradezest.data.repository.TradeZestRepository
import `in`.ixrevia.tradezest.data.ws.TickWebSocketClient
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class TradeViewModel(
    private val repository: TradeZestRepository,
    private val instrumentId: Long,
    private val tickClient: TickWebSocketClient? = null,
) : ViewModel() {

    /**
     * All writes go through update, so the collectors, the poll loop and the UI calls don't
     * overwrite each other's changes.
     */
    private val _state = MutableStateFlow(TradeUiState())
    val state: StateFlow<TradeUiState> = _state.asStateFlow()

    init {
        tickClient?.start()

        viewModelScope.launch {
            // A failed profile still shows the quote with freeMargin null. A failed quote leaves
            // quote null, so every later book merge is ignored.
            val quoteResult = repository.instrument(instrumentId)
            val profileResult = repository.me()
            quoteResult.fold(
                onSuccess = {
                    _state.update { s ->
                        s.copy(
                            loading = false,
                            quote = it,
                            freeMargin = profileResult.getOrNull()?.freeMargin,
                        )
                    }
                },
                onFailure = {
                    _state.update { s -> s.copy(loading = false, error = "Failed to load") }
                },
            )
        }

        if (tickClient != null) {
            viewModelScope.launch {
                tickClient.ticks.collect { tick -> applyTick(tick) }
            }
            viewModelScope.launch {
                tickClient.quotes.collect { list ->
                    val quote = list.find { it.id == instrumentId } ?: return@collect
                    mergeBook(quote.bid, quote.ask, quote.ltp)
                }
            }
        }

        // Poll the instrument snapshot every 500 ms unless an order is being submitted
        viewModelScope.launch {
            while (isActive) {
                // The delay comes first, so the first poll runs 500 ms after start. Polling pauses
                // while an order is in flight.
                delay(500)
                if (!state.value.submitting) {
                    repository.instrument(instrumentId).getOrNull()?.let { quote ->
                        mergeBook(quote.bid, quote.ask, quote.ltp)
                    }
                }
            }
        }
    }

    private fun applyTick(tick: TickEventDto) {
        val current = _state.value.quote ?: return
        // Ticks for other instruments are dropped.
        if (!tick.matches(current)) return
        mergeBook(tick.bid, tick.ask, tick.ltp)
    }

    /**
     * A matching instrument id wins. Otherwise both tokens must be non-blank and equal ignoring
     * case. The segments must also match, unless either is blank or missing: tokens "abc" and
     * "ABC" with one segment null still match.
     */
    private fun TickEventDto.matches(quote: QuoteDto): Boolean {
        if (instrumentId != null && instrumentId == quote.id) return true
        val token = quote.token ?: return false
        if (token.isBlank() || this.token.isNullOrBlank()) return false
        if (!this.token.equals(token, ignoreCase = true)) return false
        if (exchangeSegment.isNullOrBlank() || quote.exchangeSegment.isNullOrBlank()) return true
        return exchangeSegment.equals(quote.exchangeSegment, ignoreCase = true)
    }

    private fun mergeBook(bid: Double?, ask: Double?, ltp: Double?) {
        // Bid and ask are taken only as a positive, uncrossed pair: bid 101 with ask 100 is
        // rejected, but a positive ltp in the same call still applies.
        val bidGood = bid != null && ask != null && bid > 0 && ask > 0 && bid <= ask
        val ltpGood = ltp != null && ltp > 0
        if (!bidGood && !ltpGood) return
        _state.update { s ->
            val q = s.quote ?: return@update s
            val nextBid = if (bidGood) bid else q.bid
            val nextAsk = if (bidGood) ask else q.ask
            val nextLtp = if (ltpGood) ltp else q.ltp
            // When no value changes, the state is returned as it is and no new quote is built.
            if (q.bid == nextBid && q.ask == nextAsk && q.ltp == nextLtp) {
                s
            } else {
                s.copy(quote = q.copy(ltp = nextLtp, bid = nextBid, ask = nextAsk))
            }
        }
    }

    fun setSide(side: String) {
        _state.update { it.copy(side = side, error = null, success = null) }
    }

    fun setQuantity(qty: String) {
        // Non-digits are stripped, so "1a2" becomes "12". An empty result later parses to 0 in
        // submit.
        _state.update { it.copy(quantity = qty.filter { c -> c.isDigit() }, error = null) }
    }

    fun submit(orderType: String = "market", price: Double? = null) {
        // A missing or unparsable quantity counts as 0 and is rejected.
        val qty = _state.value.quantity.toIntOrNull() ?: 0
        if (qty <= 0) {
            _state.update { it.copy(error = "Enter a valid quantity") }
            return
        }
        // Any order type other than "market" needs a positive price.
        if (orderType != "market" && (price == null || price <= 0)) {
            _state.update { it.copy(error = "A positive price is required for pending orders.") }
            return
        }
        viewModelScope.launch {
            // Setting submitting clears old messages and pauses the poll. The side is read from
            // state when the request is built.
            _state.update { it.copy(submitting = true, error = null, success = null) }
            repository
                .placeOrder(
                    PlaceOrderRequest(
                        instrumentId = instrumentId,
                        side = _state.value.side,
                        quantity = qty,
                        orderType = orderType,
                        price = price,
                    ),
                ).onSuccess {
                    _state.update { s ->
                        s.copy(
                            submitting = false,
                            success = it.message ?: "Order ${it.status ?: "submitted"}",
                        )
                    }
                }.onFailure {
                    _state.update { s -> s.copy(submitting = false, error = it.message ?: "Order failed") }
                }
        }
    }

    companion object {
        fun factory(
            repository: TradeZestRepository,
            id: Long,
            tickClient: TickWebSocketClient? = null,
        ) = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                // Each call builds a new TradeViewModel whatever modelClass is asked for. The cast
                // is unchecked.
                return TradeViewModel(repository, id, tickClient) as T
            }
        }
    }
}
