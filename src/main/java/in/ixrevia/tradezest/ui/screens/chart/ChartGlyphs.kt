package `in`.ixrevia.tradezest.ui.screens.chart

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/** Plain line-chart glyph: a zigzag line. */
@Composable
internal fun LineGlyph(color: Color) {
    Canvas(Modifier.size(20.dp)) {
        val path = Path().apply {
            moveTo(0f, size.height * 0.8f)
            lineTo(size.width * 0.35f, size.height * 0.4f)
            lineTo(size.width * 0.6f, size.height * 0.6f)
            lineTo(size.width, size.height * 0.15f)
        }
        drawPath(path, color, style = Stroke(2.dp.toPx()))
    }
}

/** Plain candle glyph: two candles with wicks. */
@Composable
internal fun CandleGlyph(color: Color) {
    Canvas(Modifier.size(20.dp)) {
        val body = size.width * 0.28f
        listOf(0.28f to (0.3f to 0.75f), 0.72f to (0.15f to 0.55f)).forEach { (x, span) ->
            val cx = size.width * x
            drawLine(color, Offset(cx, 0f), Offset(cx, size.height), 1.5.dp.toPx())
            drawRect(color, Offset(cx - body / 2f, size.height * span.first), Size(body, size.height * (span.second - span.first)))
        }
    }
}
