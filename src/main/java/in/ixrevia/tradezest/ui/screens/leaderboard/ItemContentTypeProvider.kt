/*
 * Returns the content type of items[index] via contentType; out-of-range indexes throw.
 */
package `in`.ixrevia.tradezest.ui.screens.leaderboard

class ItemContentTypeProvider(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
