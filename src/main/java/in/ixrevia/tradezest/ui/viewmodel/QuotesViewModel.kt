/*
 * Drives the quotes board by keeping one immutable QuotesUiState in a StateFlow that every method
 * replaces through copy. Quotes load over REST, and each list the server returns is stored in
 * boardQuotes and passed to the tick client's seedQuotes, so sorting and reconnects both start
 * from that list. Live tick lists then replace the shown quotes with the current sort applied.
 * Watchlist add, remove and reorder calls show the list the server returns, and the option-chain
 * fields are set and cleared independently of the board.
 */
package `in`.ixrevia.tradezest.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import `in`.ixrevia.tradezest.data.api.QuoteDto
import `in`.ixrevia.tradezest.data.repository.TradeZestRepository
import `in`.ixrevia.tradezest.data.ws.TickWebSocketClient
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Backs the quotes board. Seeds from REST, then overlays the live tick stream
 * from [TickWebSocketClient]. Also handles watchlist search-and-add, removal,
 * reordering and the option-chain sheet.
 */
class QuotesViewModel(
    private val repository: TradeZestRepository,
    private val tickClient: TickWebSocketClient,
) : ViewModel() {

    /**
     * Only this class writes the state, always through update with copy, so readers see whole
     * snapshots.
     */
    private val _state = MutableStateFlow(QuotesUiState())
    val state: StateFlow<QuotesUiState> = _state.asStateFlow()

    /** Unsorted (server) order, the baseline that sort operates on. */
    private var boardQuotes: List<QuoteDto> = emptyList()

    // Pending search request; cancelled whenever the query changes.
    private var searchJob: Job? = null

    init {
        tickClient.start()
        refresh()
        // Overlay live ticks; without a live list the REST board stays.
        viewModelScope.launch {
            // Live lists are sorted for display but never stored in boardQuotes, so setSort
            // re-sorts the last server list, not the latest ticks.
            tickClient.quotes.collect { live ->
                if (live != null) _state.update { it.copy(quotes = applySort(live, it.sort)) }
            }
        }
        viewModelScope.launch {
            // Each transition to Live re-sends the latest server list.
            tickClient.connectionState.collect { cs ->
                if (cs == TickWebSocketClient.ConnectionState.Live) {
                    // Re-seed the subscription from the current board on (re)connect.
                    tickClient.seedQuotes(boardQuotes)
                }
            }
        }
    }

    fun refresh() {
        viewModelScope.launch {
            // The spinner only shows on an empty board; a refresh over existing quotes keeps them
            // visible and just clears the old error.
            _state.update { it.copy(loading = it.quotes.isEmpty(), error = null) }
            repository.quotes()
                .onSuccess { list ->
                    boardQuotes = list
                    // boardQuotes and the tick seed are updated together so later sorts and
                    // reconnects use this same list.
                    tickClient.seedQuotes(list)
                    _state.update {
                        it.copy(loading = false, error = null, quotes = applySort(list, it.sort))
                    }
                }
                .onFailure { e ->
                    _state.update { it.copy(loading = false, error = e.message ?: "Failed to load quotes") }
                }
        }
    }

    fun setSort(sort: QuoteSort) {
        // Sorting starts from the unsorted server list, so returning to Custom restores server
        // order rather than the previous sort.
        _state.update { it.copy(sort = sort, quotes = applySort(boardQuotes, sort)) }
    }

    // ---- search & add ----

    fun toggleSearch(open: Boolean) {
        // Closing wipes the query and results; reopening keeps whatever was there.
        _state.update {
            it.copy(
                searchOpen = open,
                searchQuery = if (open) it.searchQuery else "",
                searchResults = if (open) it.searchResults else emptyList(),
            )
        }
    }

    fun onSearchQuery(query: String) {
        _state.update { it.copy(searchQuery = query) }
        // A job cancelled during the 50 ms delay never reaches the server, so fast typing sends
        // only the last query.
        searchJob?.cancel()
        // A blank query clears results at once without any request.
        if (query.isBlank()) {
            _state.update { it.copy(searchResults = emptyList(), searching = false) }
            return
        }
        searchJob = viewModelScope.launch {
            // Short debounce before the server search.
            delay(50)
            // The searching flag is raised only after the delay, so keystrokes that cancel early
            // never show it.
            _state.update { it.copy(searching = true) }
            // On failure the previous results stay on screen; only the flag is lowered.
            repository.quotes(query)
                .onSuccess { list -> _state.update { it.copy(searchResults = list, searching = false) } }
                .onFailure { _state.update { it.copy(searching = false) } }
        }
    }

    fun addInstrument(id: Long) {
        viewModelScope.launch {
            // Nothing changes unless the add succeeds.
            repository.addToWatchlist(id).onSuccess { list ->
                boardQuotes = list
                tickClient.seedQuotes(list)
                // The returned list is shown unsorted and the sort switches to Custom.
                _state.update { it.copy(quotes = list, sort = QuoteSort.Custom) }
            }
        }
    }

    // ---- delete ----

    fun removeInstrument(id: Long) {
        viewModelScope.launch {
            repository.removeFromWatchlist(id).onSuccess { list ->
                boardQuotes = list
                tickClient.seedQuotes(list)
                // Unlike add, removal keeps the user's chosen sort.
                _state.update { it.copy(quotes = applySort(list, it.sort)) }
            }
        }
    }

    // ---- bulk delete ----

    fun removeInstruments(ids: Collection<Long>) {
        // An empty selection makes no request.
        if (ids.isEmpty()) return
        viewModelScope.launch {
            // Removed one at a time; the last successful server list wins.
            var latest = boardQuotes
            // Requests run one after another; failed ids are skipped. With ids 1, 2, 3 where 2
            // fails, latest is the list returned after removing 3.
            ids.forEach { id ->
                repository.removeFromWatchlist(id).onSuccess { latest = it }
            }
            boardQuotes = latest
            tickClient.seedQuotes(latest)
            _state.update { it.copy(quotes = applySort(latest, it.sort)) }
        }
    }

    // ---- option chain ----

    fun loadOptionChain(id: Long, expiry: String? = null) {
        viewModelScope.launch {
            // The old chain stays in state while the new one loads.
            _state.update { it.copy(optionChainLoading = true, optionChainError = null) }
            repository.optionChain(id, expiry)
                .onSuccess { chain ->
                    _state.update { it.copy(optionChain = chain, optionChainLoading = false, optionChainError = null) }
                }
                .onFailure { e ->
                    _state.update { it.copy(optionChainLoading = false, optionChainError = e.message ?: "Option chain unavailable") }
                }
        }
    }

    fun clearOptionChain() {
        // Resets all three sheet fields.
        _state.update { it.copy(optionChain = null, optionChainError = null, optionChainLoading = false) }
    }

    fun moveInstrument(id: Long, delta: Int) {
        // The order on screen, which the row's index and its arrows come from, whatever the sort.
        val list = _state.value.quotes.toMutableList()
        val idx = list.indexOfFirst { it.id == id }
        val target = idx + delta
        // Out-of-range moves are ignored: the first row with delta -1 gives target -1 and returns.
        if (idx < 0 || target < 0 || target >= list.size) return
        // For [A, B, C], moving A by 1 removes it to get [B, C], then inserts at 1 to get [B, A,
        // C].
        list.add(target, list.removeAt(idx))
        boardQuotes = list
        // Show the new spot immediately; the server reorder confirms it.
        _state.update { it.copy(quotes = list, sort = QuoteSort.Custom) }
        // If the server rejects the reorder, the local order stays as shown.
        reorder(list.map { it.id })
    }

    fun reorder(orderedIds: List<Long>) {
        viewModelScope.launch {
            repository.reorderWatchlist(orderedIds).onSuccess { list ->
                boardQuotes = list
                tickClient.seedQuotes(list)
                // No local sort after a reorder: show the server order as is.
                _state.update { it.copy(quotes = applySort(list, QuoteSort.Custom), sort = QuoteSort.Custom) }
            }
        }
    }

    /**
     * Every case except Custom returns a new sorted list.
     */
    private fun applySort(list: List<QuoteDto>, sort: QuoteSort): List<QuoteDto> = when (sort) {
        QuoteSort.Custom ->
            list // Server order = drag order.
        QuoteSort.SymbolAsc ->
            list.sortedBy { it.symbol }

        QuoteSort.SymbolDesc ->
            list.sortedByDescending { it.symbol }

        QuoteSort.ChangeAsc ->
            list.sortedBy { it.changePercent ?: Double.MAX_VALUE }

        QuoteSort.ChangeDesc ->
            list.sortedByDescending { it.changePercent ?: -Double.MAX_VALUE }
    }

    companion object {
        /**
         * Every request gets a QuotesViewModel, whatever modelClass asks for, through an unchecked
         * cast.
         */
        fun factory(repository: TradeZestRepository, tickClient: TickWebSocketClient): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    QuotesViewModel(repository, tickClient) as T
            }
    }
}
