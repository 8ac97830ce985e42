/*
 * Adds or removes this quote's id in the selected set, and publishes a new set on each call.
 */
package `in`.ixrevia.tradezest.ui.screens.quotes

import androidx.compose.runtime.MutableState
import `in`.ixrevia.tradezest.data.api.QuoteDto

internal class Row6ToggleSelection(
    private val quote: QuoteDto,
    private val selectedIds: MutableState<Set<Long>>
) : () -> Unit {
    /**
     * For example, {5} becomes the empty set for quote 5, and {5, 8} for quote 8.
     */
    override fun invoke() {
        selectedIds.value =
            if (selectedIds.value.contains(quote.id)) selectedIds.value - quote.id
            else selectedIds.value + quote.id
    }
}
