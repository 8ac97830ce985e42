/*
 * A dp spacing scale from 2 to 24, plus card padding and one text size.
 */
package `in`.ixrevia.tradezest.ui.theme

import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Spacing and size tokens used for layouts. */
object TradeZestSpacing {
    val Xxs = 2.dp
    val Xs = 4.dp
    val Sm = 8.dp
    val Md = 12.dp
    val Lg = 16.dp
    val Xl = 20.dp
    val Xxl = 24.dp

    val CardPadH = 14.dp
    val CardPadV = 10.dp

    /**
     * Uses sp, so it follows the user's font scaling.
     */
    val BottomNavLabel = 9.sp
}
