/*
 * Renders the refresh symbol as 16sp text in the caller's color, for use as a label.
 */
package `in`.ixrevia.tradezest.ui.screens.chart

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

@Composable
internal fun ChartRefreshLabel(color: Color) {
    Text(text = "↻", color = color, fontSize = 16.sp)
}
