/*
 * Keeps a leaderboard list in a StateFlow for the UI, filled by repository fetches and adjusted
 * between fetches by live quote ticks. refresh and poll both go through fetch, which runs one
 * request at a time. On success, fetch passes the list through withRankMoves to mark each entry's
 * rank movement against the previous fetch. When a tick client is given, init sends its ticks to
 * applyTick, which rewrites leg MTM and pnl on the current items until the next fetch replaces
 * them. Rank and arrow history live in two maps that each successful fetch replaces.
 */
package `in`.ixrevia.tradezest.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import `in`.ixrevia.tradezest.data.api.LeaderboardEntryDto
import `in`.ixrevia.tradezest.data.api.TickEventDto
import `in`.ixrevia.tradezest.data.repository.TradeZestRepository
import `in`.ixrevia.tradezest.data.ws.TickWebSocketClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class LeaderboardViewModel(
    private val repository: TradeZestRepository,
    private val tickClient: TickWebSocketClient? = null,
) : ViewModel() {

    private val _state = MutableStateFlow(ListUiState<LeaderboardEntryDto>())
    val state: StateFlow<ListUiState<LeaderboardEntryDto>> = _state.asStateFlow()

    /**
     * Set while a fetch coroutine runs, so a refresh or poll arriving meanwhile is dropped rather
     * than queued.
     */
    private var fetchInFlight = false
    private var prizesByRank: Map<Int, String?> = emptyMap()

    // Movement-arrow baseline across refreshes (user identity + rank survive the polls).
    private val previousRanks = LinkedHashMap<Long, Int>()
    private val previousMoves = LinkedHashMap<Long, Int>()

    init {
        refresh()
        // Live leg MTM from the tick feed, applied on top of the fetched leaderboard.
        tickClient?.let { client ->
            viewModelScope.launch {
                // Collection is tied to viewModelScope, so it stops when the ViewModel is cleared.
                client.ticks.collect { applyTick(it) }
            }
        }
    }

    fun refresh() {
        fetch(manualRefresh = true)
    }

    fun poll() {
        fetch(manualRefresh = false)
    }

    private fun fetch(manualRefresh: Boolean) {
        if (fetchInFlight) return
        fetchInFlight = true
        viewModelScope.launch {
            try {
                // The spinner shows only when nothing is displayed yet. A background poll after a
                // failed load does not clear the error or flash loading, but a manual refresh
                // does.
                if (_state.value.items.isEmpty() && (manualRefresh || _state.value.error == null)) {
                    _state.update { it.copy(loading = true, error = null) }
                }

                val result = repository.leaderboard()
                result.onSuccess { list ->
                    prizesByRank = list.associate { it.rank to it.prizeLabel }
                    _state.update { it.copy(loading = false, error = null, items = withRankMoves(list)) }
                }
                result.onFailure { error ->
                    _state.update {
                        // A failed fetch keeps the list already shown and stays silent. The error
                        // text appears only when there is nothing else to show.
                        if (it.items.isNotEmpty()) {
                            it.copy(loading = false)
                        } else {
                            it.copy(loading = false, error = error.message ?: "Failed to load leaderboard")
                        }
                    }
                }
            } finally {
                // Runs even on failure or cancellation, so later refresh and poll calls are not
                // blocked forever.
                fetchInFlight = false
            }
        }
    }

    // Recompute each visible leg's live MTM from a streamed quote tick:
    //   mtmMinor = rint((price - averagePriceMinor / 100) * quotationUnits * qty / lotSize * 100)
    // BINANCE legs are priced at the tick's ltp when it is positive; otherwise a valid
    // bid/ask pair is used (bid for long, ask for short). Frozen entries are left alone,
    // and ranks are not recomputed here; they come from the next refresh.
    private fun applyTick(tick: TickEventDto) {
        val token = tick.token ?: return
        val segment = tick.exchangeSegment
        val ltp = tick.ltp
        val bid = tick.bid
        val ask = tick.ask
        // Ticks that arrive before the first successful fetch are ignored.
        if (_state.value.items.isEmpty()) return
        _state.update { state ->
            var changed = false
            val next = state.items.map { entry ->
                if (entry.frozen == true) return@map entry
                val legs = entry.legs ?: return@map entry
                var legsChanged = false
                val updated = legs.map { leg ->
                    if (leg.token != token) return@map leg
                    val legSegment = leg.exchangeSegment
                    // If both the tick and the leg name a segment, they must match. If either is
                    // blank, the token alone decides.
                    if (!segment.isNullOrBlank() && !legSegment.isNullOrBlank() &&
                        legSegment != segment
                    ) return@map leg
                    val price = when {
                        leg.exchangeSegment.equals("BINANCE", ignoreCase = true) && ltp != null && ltp > 0 ->
                            ltp
                        // The quote is used only when both sides are positive and not crossed. A
                        // long leg (quantity > 0) is valued at bid; a flat or short leg is valued
                        // at ask.
                        bid != null && ask != null && bid > 0 && ask > 0 && bid <= ask ->
                            if (leg.quantity > 0) bid else ask
                        else -> null
                    } ?: return@map leg
                    // Floors of 1 keep the division and the multiplier from hitting zero. Example:
                    // price 101.5, averagePriceMinor 10000, units 1, quantity 2, lot 1 gives
                    // (101.5 - 100) * 1 * 2 / 1 * 100 = 300.
                    val lot = leg.lotSize.coerceAtLeast(1)
                    val units = leg.quotationUnits.coerceAtLeast(1)
                    val mtm = kotlin.math.round(
                        (price - leg.averagePriceMinor / 100.0) * units * leg.quantity / lot * 100
                    ).toLong()
                    // Returning the same leg keeps legsChanged false, so untouched entries and the
                    // state object are reused.
                    if (mtm == leg.mtmMinor) return@map leg
                    legsChanged = true
                    leg.copy(mtmMinor = mtm)
                }
                if (!legsChanged) return@map entry
                changed = true
                val newMtm = updated.sumOf { it.mtmMinor }
                // A missing balance counts as 0. Example: balance 50000 plus leg MTMs summing to
                // 300 gives pnl 503.0 in major units.
                val balance = entry.balanceMinor ?: 0L
                entry.copy(pnl = (balance + newMtm) / 100.0, legs = updated)
            }
            if (changed) state.copy(items = next) else state
        }
    }

    private fun withRankMoves(list: List<LeaderboardEntryDto>): List<LeaderboardEntryDto> {
        // These are snapshots of the last fetch. The live maps are rebuilt below, so users absent
        // from this list lose their history.
        val priorRanks = previousRanks.toMap()
        val priorMoves = previousMoves.toMap()
        val nextRanks = LinkedHashMap<Long, Int>()
        val nextMoves = LinkedHashMap<Long, Int>()
        val annotated = list.map { entry ->
            val uid = entry.userId ?: 0L
            nextRanks[uid] = entry.rank
            val priorRank = priorRanks[uid]
            // Signed rank delta vs the previous poll (rank 1 is the top, rising = positive).
            // Brand-new users (no previous rank) show no change.
            val rankDelta = if (priorRank != null && priorRank != entry.rank) priorRank - entry.rank else 0
            val move = when {
                rankDelta > 0 -> 1     // climbed
                rankDelta < 0 -> -1    // fell
                else -> priorMoves[uid] ?: 0
            }
            // With no rank change, the previous arrow direction carries over, so the arrow stays
            // until the rank moves the other way.
            nextMoves[uid] = move
            entry.copy(
                rankMove = move,
                rankDelta = rankDelta,
                rankMoved = rankDelta != 0,
            )
        }
        previousRanks.clear(); previousRanks.putAll(nextRanks)
        previousMoves.clear(); previousMoves.putAll(nextMoves)
        return annotated
    }

    companion object {
        fun factory(
            repository: TradeZestRepository,
            tickClient: TickWebSocketClient? = null,
        ): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            // The cast holds only because this factory always builds a LeaderboardViewModel,
            // whatever modelClass is asked for.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = LeaderboardViewModel(repository, tickClient) as T
        }
    }
}
