package `in`.ixrevia.tradezest.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import `in`.ixrevia.tradezest.data.repository.TradeZestRepository
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Loads candles + live quote for one instrument.
 *
 * Only the latest interval's response is applied — stale in-flight requests cannot overwrite
 * a newer selection.
 */
class ChartViewModel(
    private val repository: TradeZestRepository,
    private val instrumentId: Long,
    initialInterval: String = "15m",
) : ViewModel() {

    private val _state = MutableStateFlow(ChartUiState(interval = initialInterval))
    val state: StateFlow<ChartUiState> = _state.asStateFlow()

    // Skips a poll while the previous one is still running (no overlapping requests).
    private var quotePollInFlight = false

    /** Monotonic id — only the newest interval request may update [_state]. */
    private var requestId = 0

    init { refresh() }

    fun setInterval(interval: String) {
        if (_state.value.interval == interval) return // ignore no-op
        _state.update { it.copy(interval = interval) } // selection updates immediately
        refresh()
    }

    /** Refreshes the quote and applies its LTP to the candles. */
    fun pollQuote() {
        if (quotePollInFlight) return
        quotePollInFlight = true
        viewModelScope.launch {
            try {
                // A failed or null quote skips this poll; the next poll tries again.
                val quote = repository.instrument(instrumentId).getOrNull() ?: return@launch
                val ltp = quote.ltp ?: return@launch
                // Non-positive prices are ignored so candles are never patched with zero.
                if (ltp <= 0.0) return@launch
                _state.update { it.copy(
                    quote = quote,
                    // Patch the candles with the live price so the chart moves with LTP.
                    candles = applyLivePrice(it.candles, ltp, it.interval),
                ) }
            } finally {
                // Reset in finally so early returns, errors and cancellation still allow the next
                // poll.
                quotePollInFlight = false
            }
        }
    }

    fun refresh() {
        val interval = _state.value.interval
        // Taken before launching, so each coroutine compares against the newest id; any later
        // refresh makes this one stale.
        val id = ++requestId
        viewModelScope.launch {
            _state.update { it.copy(loading = true, error = null) }
            val quoteResult = repository.instrument(instrumentId)
            // A newer request was already issued — drop this response.
            if (id != requestId) return@launch
            repository.candles(instrumentId, interval)
                .onSuccess { candles ->
                    if (id != requestId || _state.value.interval != interval) return@onSuccess
                    // An empty list keeps the previous candles on screen and only reports an
                    // error.
                    if (candles.isEmpty()) {
                        _state.update { it.copy(
                            loading = false,
                            error = "No candle data for this timeframe",
                            quote = quoteResult.getOrNull() ?: it.quote,
                        ) }
                    } else {
                    _state.update { it.copy(
                        loading = false,
                        error = null,
                        candles = candles,
                        quote = quoteResult.getOrNull() ?: it.quote,
                    ) }
                    }
                }
                .onFailure { e ->
                    if (id != requestId || _state.value.interval != interval) return@onFailure
                    // Failure keeps existing candles; a quote fetched before the failure is still
                    // applied.
                    _state.update { it.copy(
                        loading = false,
                        error = e.message ?: "Failed to load chart",
                        quote = quoteResult.getOrNull() ?: it.quote,
                    ) }
                }
        }
    }

    companion object {
        fun factory(repository: TradeZestRepository, id: Long, initialInterval: String = "15m") =
            object : ViewModelProvider.Factory {
                // The cast is unchecked: create always returns a ChartViewModel whatever
                // modelClass asks for.
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    ChartViewModel(repository, id, initialInterval) as T
            }
    }
}
