/*
 * Switches the list into selection mode starting from this quote, and collapses any expanded row.
 */
package `in`.ixrevia.tradezest.ui.screens.quotes

import androidx.compose.runtime.MutableState
import `in`.ixrevia.tradezest.data.api.QuoteDto

internal class Row6StartSelection(
    private val quote: QuoteDto,
    private val selectMode: MutableState<Boolean>,
    private val expandedId: MutableState<Long?>,
    private val selectedIds: MutableState<Set<Long>>
) : () -> Unit {
    /**
     * Sets selection mode on and clears the expanded row before adding the id. Set plus ignores an
     * id that is already selected.
     */
    override fun invoke() {
        selectMode.value = true
        expandedId.value = null
        selectedIds.value = selectedIds.value + quote.id
    }
}
