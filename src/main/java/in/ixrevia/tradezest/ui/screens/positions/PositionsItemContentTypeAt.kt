/*
 * Adapts a per-item content-type function to the index-based form that lazy lists expect.
 */
package `in`.ixrevia.tradezest.ui.screens.positions

import `in`.ixrevia.tradezest.data.api.PositionDto

internal class PositionsItemContentTypeAt(
    private val contentType: (PositionDto) -> Any?,
    private val items: List<PositionDto>
  ) : (Int) -> Any? {
  override fun invoke(index: Int): Any? {
      return contentType(items[index])
  }
}
