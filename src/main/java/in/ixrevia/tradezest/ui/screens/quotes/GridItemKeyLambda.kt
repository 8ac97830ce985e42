/*
 * Wraps a key callback so that it can be called with only an index and still receive the quote at
 * that index.
 */
package `in`.ixrevia.tradezest.ui.screens.quotes

class GridItemKeyLambda(
    private val key: (Int, `in`.ixrevia.tradezest.data.api.QuoteDto) -> Any,
    private val items: List<`in`.ixrevia.tradezest.data.api.QuoteDto>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any {
        // An index outside items throws before key runs.
        return key(i, items[i])
    }
}
