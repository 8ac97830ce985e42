/*
 * Maps an index to its item's key via the supplied function.
 */
package `in`.ixrevia.tradezest.ui.screens.quotes

private class SearchWindowItemKey<T : Any>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
