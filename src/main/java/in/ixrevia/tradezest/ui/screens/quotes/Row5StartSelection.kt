/*
 * Enters multi-select mode from this quote's row: turns the mode on, collapses any expanded row
 * and selects this quote.
 */
package `in`.ixrevia.tradezest.ui.screens.quotes

import androidx.compose.runtime.MutableState
import `in`.ixrevia.tradezest.data.api.QuoteDto

internal class Row5StartSelection(
    private val quote: QuoteDto,
    private val selectMode: MutableState<Boolean>,
    private val expandedId: MutableState<Long?>,
    private val selectedIds: MutableState<Set<Long>>
) : () -> Unit {
    /**
     * Three separate state writes. The id is added with set plus, which builds a new set, so
     * calling twice leaves it selected only once.
     */
    override fun invoke() {
        selectMode.value = true
        expandedId.value = null
        selectedIds.value = selectedIds.value + quote.id
    }
}
