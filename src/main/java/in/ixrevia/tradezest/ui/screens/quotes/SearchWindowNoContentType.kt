package `in`.ixrevia.tradezest.ui.screens.quotes

// Default content type for search results: every item has none.
private object SearchWindowNoContentType : (Any?) -> Nothing? {
    /**
     * Returning null for every item puts all results under one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
