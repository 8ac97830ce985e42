/*
 * Toggles which quote row is expanded by writing this quote's id to, or clearing it from, the
 * shared expandedId state.
 */
package `in`.ixrevia.tradezest.ui.screens.quotes

import androidx.compose.runtime.MutableState
import `in`.ixrevia.tradezest.data.api.QuoteDto

internal class Row5ToggleExpand(
    private val quote: QuoteDto,
    private val expandedId: MutableState<Long?>
) : () -> Unit {
    /**
     * expandedId holds one id, so expanding this row collapses any other. For example, 3 becomes 7
     * for quote 7, and 7 becomes null.
     */
    override fun invoke() {
        expandedId.value = if (expandedId.value == quote.id) null else quote.id
    }
}
