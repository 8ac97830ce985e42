package `in`.ixrevia.tradezest.ui.screens.positions

// Gives every item no content type.
internal object PositionsNoContentType : (Any?) -> Any? {
  /**
   * Ignores the item, so every input yields the same result.
   */
  override fun invoke(item: Any?): Any? {
      return null
  }
}
