package `in`.ixrevia.tradezest.ui.screens.quotes

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import `in`.ixrevia.tradezest.data.api.QuoteDto
import `in`.ixrevia.tradezest.ui.viewmodel.QuotesViewModel

/**
 * Renders row i of items; the shared MutableState holders let each row's actions change expansion,
 * selection and option-chain state.
 */
class QuoteItemContent(
    private val items: List<QuoteDto>,
    private val quotes: List<QuoteDto>,
    private val onOpenTrade: (QuoteDto, `in`.ixrevia.tradezest.data.api.OptionLegDto?) -> Unit,
    private val onOpenChart: (QuoteDto) -> Unit,
    private val onOpenSignal: (QuoteDto) -> Unit,
    private val viewModel: QuotesViewModel,
    private val compact: MutableState<Boolean>,
    private val selectMode: MutableState<Boolean>,
    private val selectedIds: MutableState<Set<Long>>,
    private val expandedId: MutableState<Long?>,
    private val optionChainId: MutableState<Long?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // totalRows comes from quotes.lastIndex, not items, so an empty quotes list gives -1. In
        // select mode no row shows expanded, even if expandedId still matches.
        QuoteBoardRow(
            dto = items[i],
            index = i,
            totalRows = quotes.lastIndex,
            compact = compact.value,
            selectMode = selectMode.value,
            isSelected = items[i].id in selectedIds.value,
            isExpanded = selectMode.value.not() && expandedId.value == items[i].id,
            onToggleExpand = ToggleExpandAction(items[i], expandedId),
            onToggleSelect = ToggleSelectionAction(
                quote = items[i],
                selectMode = selectMode,
                expandedId = expandedId,
                selectedIds = selectedIds
            ),
            onSelectId = SelectedIdAction(items[i], selectedIds),
            onTrade = OpenTradeAction(onOpenTrade, items[i]),
            onTradeOrder = OpenTradeOrderAction(onOpenTrade, items[i]),
            onChart = OpenChartAction(onOpenChart, items[i]),
            onSignal = OpenSignalAction(onOpenSignal, items[i]),
            onOptionChain = OpenOptionChainAction(items[i], optionChainId),
            onRemove = RemoveInstrumentAction(viewModel, items[i], expandedId),
            onToggleQuote = QuoteToggleAction(viewModel, items[i]),
        )
    }
}
