/*
 * Rebuilds a QuoteRow call from values captured when the object is built, so the Compose runtime
 * can run the row again as a Function2 taking a Composer and an Int. The quote, position, mode
 * flags and callbacks are fixed at construction and reused on every run. Only the composer and
 * changed value come fresh from each call.
 */
package `in`.ixrevia.tradezest.ui.screens.quotes

import androidx.compose.runtime.Composer
import `in`.ixrevia.tradezest.data.api.QuoteDto

// Restart lambda for QuoteRow: re-runs the row with the captured arguments and flags
class QuoteRowLambda(
    private val quote: QuoteDto,
    private val index: Int,
    private val total: Int,
    private val selectMode: Boolean,
    private val isSelected: Boolean,
    private val isExpanded: Boolean,
    private val showActions: Boolean,
    private val onToggleExpand: () -> Unit,
    private val onStartSelection: () -> Unit,
    private val onToggleSelection: () -> Unit,
    private val onOpenBuy: () -> Unit,
    private val onOpenSell: () -> Unit,
    private val onOpenChart: () -> Unit,
    private val onOpenSignal: () -> Unit,
    private val onShowOptionChain: () -> Unit,
    private val onRemove: () -> Unit,
    private val onMove: (Int) -> Unit,
    private val changedFlags: Int,
    private val defaultFlags: Int
) : Function2<Composer, Int, Unit> {

    /**
     * Called with the current composer and changed bits. Each call runs QuoteRow again with the
     * same captured state.
     */
    override fun invoke(composer: Composer, changed: Int) {
        // changedFlags and defaultFlags stay the values set at construction, while composer and
        // changed are the ones passed to this invocation, so the two kinds of flags stay separate.
        QuoteRow(
            quote = quote,
            index = index,
            total = total,
            selectMode = selectMode,
            isSelected = isSelected,
            isExpanded = isExpanded,
            showActions = showActions,
            onToggleExpand = onToggleExpand,
            onStartSelection = onStartSelection,
            onToggleSelection = onToggleSelection,
            onOpenBuy = onOpenBuy,
            onOpenSell = onOpenSell,
            onOpenChart = onOpenChart,
            onOpenSignal = onOpenSignal,
            onShowOptionChain = onShowOptionChain,
            onRemove = onRemove,
            onMove = onMove,
            changedFlags = changedFlags,
            defaultFlags = defaultFlags,
            composer = composer,
            changed = changed
        )
    }
}
