/*
 * Rounded-corner shapes, where Card and Control use the same 8 dp radius.
 */
package `in`.ixrevia.tradezest.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

/** Corner shapes shared across the UI. */
object TradeZestShapes {
    val Card = RoundedCornerShape(8.dp)
    val Panel = RoundedCornerShape(16.dp)
    val Control = RoundedCornerShape(8.dp)
    /**
     * A radius larger than half the height is clamped, giving fully round ends.
     */
    val Pill = RoundedCornerShape(999.dp)
}
