package `in`.ixrevia.tradezest.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import `in`.ixrevia.tradezest.data.api.OrderHistoryDto
import `in`.ixrevia.tradezest.data.api.PositionDto
import `in`.ixrevia.tradezest.data.repository.TradeZestRepository
import `in`.ixrevia.tradezest.data.ws.TickWebSocketClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Open positions plus pending orders, loaded via [refresh] / [sync].
 * When a [TickWebSocketClient] is given, LTP and P&L are updated live from its quotes.
 */
class PositionsViewModel(private val repository: TradeZestRepository, private val tickClient: TickWebSocketClient? = null) : ViewModel() {

    private val _state = MutableStateFlow(ListUiState<PositionDto>())
    val state: StateFlow<ListUiState<PositionDto>> = _state.asStateFlow()

    private val _pending = MutableStateFlow<List<OrderHistoryDto>>(emptyList())
    val pending: StateFlow<List<OrderHistoryDto>> = _pending.asStateFlow()

    // Declared before init, whose refresh() reads and sets them.
    private var fetchInFlight = false

    /** Ids locally hidden while their square-off request is in flight. */
    private val squaringOff = mutableSetOf<Long>()

    init {
        refresh()
        // Live LTP and P&L from the tick stream.
        tickClient?.let { client ->
            viewModelScope.launch {
                client.quotes.collect { quotes ->
                    if (quotes.isEmpty() || _state.value.items.isEmpty()) return@collect
                    // When ids repeat, the last quote in the list wins.
                    val live = quotes.associateBy { it.id }
                    _state.update { ui ->
                        ui.copy(items = ui.items.map { pos ->
                            val instId = pos.instrumentId ?: return@map pos
                            val q = live[instId] ?: return@map pos
                            val isShort = pos.side.equals("sell", ignoreCase = true)
                            // BINANCE prefers a positive last price and falls back to the side
                            // quote. If that is null too, the row is kept as is.
                            val ltp = if (q.exchangeSegment.equals("BINANCE", ignoreCase = true)) {
                                (q.ltp?.takeIf { it > 0.0 }) ?: (if (isShort) q.ask else q.bid)
                            } else {
                                val bid = q.bid
                                val ask = q.ask
                                // Other segments need a positive, uncrossed two-sided quote, or
                                // the row stays unchanged. Shorts are marked at the ask and longs
                                // at the bid, the side each would close on.
                                if (bid != null && ask != null && bid > 0.0 && ask > 0.0 && bid <= ask) {
                                    if (isShort) ask else bid
                                } else return@map pos
                            } ?: return@map pos
                            val avg = pos.avgPrice
                            val unitQuantity = pos.unitQuantity
                            val lotSize = pos.lotSize
                            val quotationUnits = pos.quotationUnits
                            // P&L is (ltp - avg) * quotationUnits * unitQuantity / lotSize,
                            // negated for shorts. For example, ltp 105, avg 100, quotationUnits 2,
                            // unitQuantity 10 and lotSize 1 give 100 long and -100 short. A null
                            // input or a zero lot size keeps the previous pnl.
                            val pnl = if (avg != null && unitQuantity != null && lotSize != null && quotationUnits != null && lotSize != 0)
                                (ltp - avg) * quotationUnits * unitQuantity / lotSize * (if (isShort) -1 else 1)
                            else null
                            pos.copy(ltp = ltp, pnl = pnl ?: pos.pnl)
                        })
                    }
                }
            }
        }
    }

    /** Pull-to-refresh / initial entry: REST list + pending orders. */
    fun refresh() = load(showLoading = true)

    /** Background reload: the spinner shows only for an empty list without an error. */
    fun sync() = load(showLoading = false)

    private fun load(showLoading: Boolean) {
        // Overlapping refresh or sync calls are dropped, not queued. The finally block clears the
        // flag even when the load throws or is cancelled.
        if (fetchInFlight) return
        fetchInFlight = true
        viewModelScope.launch {
            try {
                val current = _state.value
                // A background sync never replaces a shown error with a spinner.
                if (current.items.isEmpty() && (showLoading || current.error == null)) {
                    _state.update { it.copy(loading = true, error = null) }
                }
                // On failure, the loaded rows are kept and an error shows only for an empty list.
                repository.positions().onSuccess { list ->
                    val visible = list.filterNot { it.id in squaringOff }
                    _state.update { it.copy(loading = false, error = null, items = visible) }
                }.onFailure { e ->
                    _state.update { state ->
                        if (state.items.isNotEmpty()) state.copy(loading = false)
                        else state.copy(loading = false, error = e.message ?: "Failed to load positions")
                    }
                }
                // Pending orders are fetched alongside but shown separately; a failure
                // here is non-fatal so it never wipes the previously-loaded position list.
                repository.orderHistory().onSuccess { history ->
                    _pending.value = history.filter { it.status.equals("pending", ignoreCase = true) }
                }
            } finally {
                fetchInFlight = false
            }
        }
    }

    fun cancelPending(id: Long) {
        viewModelScope.launch {
            repository.cancelOrder(id).onSuccess {
                // This reload is skipped if another load is still running.
                sync() // remove it from the pending list
            }.onFailure { e ->
                _state.update { it.copy(error = e.message ?: "Could not cancel order") }
            }
        }
    }

    /**
     * Optimistically square off a live position: the row disappears immediately
     * and any shown error is cleared; the row only returns if the backend fails.
     */
    fun squareOff(id: Long) {
        // Returns early when the id is already in the set, so repeated taps send one request.
        if (!squaringOff.add(id)) return // already in flight
        // On failure only this row comes back, at its place, into the list as it is by then.
        val previous = _state.value.items
        val index = previous.indexOfFirst { it.id == id }
        _state.update { current ->
            current.copy(error = null, items = current.items.filterNot { it.id == id })
        }
        viewModelScope.launch {
            repository.squareOff(id).onSuccess {
                // Cleared before reloading so the row shows again if the backend still lists it.
                squaringOff.remove(id)
                refresh()
            }.onFailure { e ->
                squaringOff.remove(id)
                _state.update { current ->
                    current.copy(
                        items = if (index < 0) current.items
                        else current.items.toMutableList().apply { add(index.coerceAtMost(size), previous[index]) },
                        error = e.message ?: "Square off failed",
                    )
                }
            }
        }
    }

    companion object {
        fun factory(repository: TradeZestRepository, tickClient: TickWebSocketClient? = null): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T = PositionsViewModel(repository, tickClient) as T
            }
    }
}
