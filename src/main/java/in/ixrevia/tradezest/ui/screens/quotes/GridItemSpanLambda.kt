/*
 * Wraps a grid span callback so that it can be called with scope and index, and the span function
 * also receives the quote at that index.
 */
package `in`.ixrevia.tradezest.ui.screens.quotes

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class GridItemSpanLambda(
    private val span: (LazyGridItemSpanScope, Int, `in`.ixrevia.tradezest.data.api.QuoteDto) -> GridItemSpan,
    private val items: List<`in`.ixrevia.tradezest.data.api.QuoteDto>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, i: Int): GridItemSpan {
        // The scope is passed through unchanged, and an index outside items throws before span
        // runs.
        return span(scope, i, items[i])
    }
}
