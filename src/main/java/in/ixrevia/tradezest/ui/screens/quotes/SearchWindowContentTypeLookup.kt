/*
 * Resolves a list index to the content type of that item.
 */
package `in`.ixrevia.tradezest.ui.screens.quotes

private class SearchWindowContentTypeLookup<T : Any>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * Indexes outside the list's range throw.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
