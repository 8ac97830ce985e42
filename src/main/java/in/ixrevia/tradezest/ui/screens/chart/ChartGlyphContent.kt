/*
 * Picks the line or candle glyph from the state flag, tinted in one color.
 */
package `in`.ixrevia.tradezest.ui.screens.chart

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

@Composable
internal fun ChartGlyphContent(color: Color, lineChart: MutableState<Boolean>) {
    // Reading the state's value here makes this recompose and swap glyphs whenever the flag is
    // toggled.
    if (lineChart.value) {
        LineGlyph(color)
    } else {
        CandleGlyph(color)
    }
}
