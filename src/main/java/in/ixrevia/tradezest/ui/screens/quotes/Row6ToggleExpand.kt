/*
 * Toggles the expanded row in the shared expandedId state, using the same logic as the Row5
 * toggle.
 */
package `in`.ixrevia.tradezest.ui.screens.quotes

import androidx.compose.runtime.MutableState
import `in`.ixrevia.tradezest.data.api.QuoteDto

internal class Row6ToggleExpand(
    private val quote: QuoteDto,
    private val expandedId: MutableState<Long?>
) : () -> Unit {
    /**
     * Only one id can be held at a time. With quote 4, expandedId 4 becomes null and 2 becomes 4.
     */
    override fun invoke() {
        expandedId.value = if (expandedId.value == quote.id) null else quote.id
    }
}
