package `in`.ixrevia.tradezest.ui.screens.quotes

/**
 * An out-of-range index still throws, because items[i] is evaluated before null returns.
 */
class ItemTypeLambda(
    private val items: List<`in`.ixrevia.tradezest.data.api.QuoteDto>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // Every item shares the null content type; the lookup only touches the index.
        items[i]
        return null
    }
}
