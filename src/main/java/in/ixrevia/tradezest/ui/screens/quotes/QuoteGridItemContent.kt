package `in`.ixrevia.tradezest.ui.screens.quotes

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import `in`.ixrevia.tradezest.data.api.QuoteDto
import `in`.ixrevia.tradezest.ui.viewmodel.QuotesViewModel

/**
 * One grid cell. It reads the MutableState holders on each call, so a change to any of them
 * recomposes the cell.
 */
private class QuoteGridItemContent(
    private val items: List<QuoteDto>,
    private val quotes: List<QuoteDto>,
    private val onOpenTrade: (QuoteDto, FuturesPanel?) -> Unit,
    private val onOpenChart: (QuoteDto) -> Unit,
    private val onOpenSignal: (QuoteDto) -> Unit,
    private val viewModel: QuotesViewModel,
    private val compactDelegate: MutableState<Boolean>,
    private val selectModeDelegate: MutableState<Boolean>,
    private val selectedIdsDelegate: MutableState<Set<Long>>,
    private val expandedIdDelegate: MutableState<Long?>,
    private val optionChainIdDelegate: MutableState<Long?>,
) : @Composable LazyGridItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, i: Int) {
        // i must be a valid index into items, or this throws.
        val q = items[i]
        val lastIndex = quotes.lastIndex
        val compact = compactDelegate.value
        val selectMode = selectModeDelegate.value
        val selectedIds = selectedIdsDelegate.value
        val isSelected = q.id in selectedIds
        // A row is never shown expanded while multi-select is active.
        val isExpanded = !selectModeDelegate.value && expandedIdDelegate.value == q.id
        // Keyed only on q, so the same callback objects survive recompositions until the quote
        // changes. The state holders themselves are not keys.
        val onToggleExpand = remember(q) { ToggleExpanded(q, expandedIdDelegate) }
        val onLongPress = remember(q) { LongPressAction(q, selectModeDelegate, expandedIdDelegate, selectedIdsDelegate) }
        val onToggleSelect = remember(q) { SelectToggle(q, selectedIdsDelegate) }
        // The outer callback is also a key, so a replaced onOpenTrade is not kept inside a stale
        // action.
        val onOpenTradeRemember = remember(onOpenTrade, q) { OpenTradeAction(onOpenTrade, q) }
        val onOpenTradeAltRemember = remember(onOpenTrade, q) { OpenTradeAltAction(onOpenTrade, q) }
        val onOpenChartRemember = remember(onOpenChart, q) { OpenChartAction(onOpenChart, q) }
        val onOpenSignalRemember = remember(onOpenSignal, q) { OpenSignalAction(onOpenSignal, q) }
        val onOpenOptionChainRemember = remember(q) { OpenOptionChainAction(q, optionChainIdDelegate) }
        val onExpandRemember = remember(viewModel, q) { ViewModelExpandAction(viewModel, q, expandedIdDelegate) }
        val onRecomputePanelsRemember = remember(viewModel, q) { ViewModelItemAction(viewModel, q) }
        QuoteBoardRow(
            q = q,
            index = i,
            lastIndex = lastIndex,
            compact = compact,
            selectMode = selectMode,
            selected = isSelected,
            expanded = isExpanded,
            onToggleExpand = onToggleExpand,
            onLongPress = onLongPress,
            onToggleSelect = onToggleSelect,
            onOpenTrade = onOpenTradeRemember,
            onOpenTradeAlt = onOpenTradeAltRemember,
            onOpenChart = onOpenChartRemember,
            onOpenSignal = onOpenSignalRemember,
            onOpenOptionChain = onOpenOptionChainRemember,
            onExpand = onExpandRemember,
            onRecomputePanels = onRecomputePanelsRemember,
        )
    }
}
