/*
 * Flips whether this quote's id is in the shared selected-ids set, and stores a new set each time.
 */
package `in`.ixrevia.tradezest.ui.screens.quotes

import androidx.compose.runtime.MutableState
import `in`.ixrevia.tradezest.data.api.QuoteDto

internal class Row5ToggleSelection(
    private val quote: QuoteDto,
    private val selectedIds: MutableState<Set<Long>>
) : () -> Unit {
    /**
     * For example, {3, 7} becomes {3} for quote 7 and {3, 7, 9} for quote 9. The state is always
     * replaced, never changed in place.
     */
    override fun invoke() {
        selectedIds.value =
            if (selectedIds.value.contains(quote.id)) selectedIds.value - quote.id
            else selectedIds.value + quote.id
    }
}
