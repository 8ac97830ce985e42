/*
 * Draws a pannable, pinch-zoomable candlestick chart (or a close-price line) on a Compose Canvas.
 * It can add price overlays, volume bars, lower indicator panes, a last-price line and tag, a tap
 * crosshair, time labels and an OHLC legend. The view state is held in remembered Compose state:
 * bar spacing in pixels, a fractional right-edge bar index, a follow-live flag and the crosshair
 * index. Interval changes, new data and viewport requests adjust that state during composition and
 * in effects, and gestures change it. The draw block reads it to find the visible bars and map
 * prices to y. Each draw also writes plotWidth and fromIndex back, so a tap can be turned into a
 * bar index with the same geometry.
 */
package `in`.ixrevia.tradezest.ui.screens.chart

import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import `in`.ixrevia.tradezest.data.api.CandleDto
import `in`.ixrevia.tradezest.ui.components.formatPrice
import `in`.ixrevia.tradezest.ui.theme.TradeZestColors
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Width in dp of the price scale on the right. The plot area is the canvas width minus this.
 */
internal const val PRICE_SCALE_DP = 58
/**
 * Height in dp of the time-label strip at the bottom. Indicator panes and the price area share the
 * height above it.
 */
private const val TIME_AXIS_DP = 26
/**
 * Empty bar slots kept to the right of the newest candle when the view is pinned to it. With 99
 * candles, rightIndex becomes 98 + 10 = 108.
 */
internal const val RIGHT_CANDLE_GAP = 10f

/**
 * An interval string picks a bar duration through intervalSeconds. Indicator ids are checked by
 * exact string match. A finite liveLastPrice replaces the last close for the price line, the tag
 * and the price range.
 */
@Composable
fun InteractiveCandlestickChart(
    candles: List<CandleDto>,
    modifier: Modifier = Modifier,
    interval: String = "15m",
    viewportRequest: ChartViewportRequest = ChartViewportRequest(),
    indicators: Set<String> = defaultChartIndicators,
    lineChart: Boolean = false,
    liveLastPrice: Double? = null
) {
    // Keeps only candles that have all four OHLC values. The list is rebuilt only when the candles
    // instance changes. Every index used below refers to this filtered list, and the !! reads of
    // OHLC fields rely on this filter.
    val usable = remember(candles) {
        candles.filter { it.open != null && it.high != null && it.low != null && it.close != null }
    }
    // With nothing drawable, a placeholder is shown and the function returns before any of the
    // view state below is remembered.
    if (usable.isEmpty()) {
        Box(modifier, contentAlignment = Alignment.Center) {
            Text("No candle data", color = TradeZestColors.Muted)
        }
        return
    }
    // A spacing of 0 means not yet set, and the first pass through the box replaces it with 6dp.
    // The state holders are kept next to their delegates so applyViewportRequest and the gesture
    // lambdas can write them directly.
    val barSpacingState = remember { mutableFloatStateOf(0f) }
    var barSpacing by barSpacingState
    // Interval that the spacing was last fitted to. It is null until the first pass, which sends
    // the branch below to its default case.
    var fittedInterval by remember { mutableStateOf<String?>(null) }
    // Fractional bar index at the right edge of the plot. It can go beyond lastIndex to leave
    // empty slots, or below 0 after panning.
    val rightIndexState = remember { mutableFloatStateOf(0f) }
    var rightIndex by rightIndexState
    // While true, new candles or a width change pin the right edge back to the newest candle. Any
    // horizontal pan clears it.
    val followLiveState = remember { mutableStateOf(true) }
    var followLive by followLiveState
    // -1 means no crosshair. The legend and the pane values then use the last candle.
    val crosshairIndexState = remember { mutableIntStateOf(-1) }
    var crosshairIndex by crosshairIndexState
    // Both are written by the draw pass and read by the tap handler. Before the first draw,
    // plotWidth is 1, so indexAtX treats any tap beyond x = 1 as off-plot.
    var plotWidth by remember { mutableFloatStateOf(1f) }
    var fromIndex by remember { mutableFloatStateOf(0f) }
    val ups = TradeZestColors.GreenFlash
    val downs = TradeZestColors.Sell
    val grid = TradeZestColors.BorderStrong
    val crosshair = TradeZestColors.Muted
    // The pointerInput block is keyed on Unit and so never restarts. It reads lastIndex through
    // this holder to see the current list, not the one from the first composition.
    val latestCandles = rememberUpdatedState(usable)
    val density = LocalDensity.current

    BoxWithConstraints(modifier.background(TradeZestColors.Canvas)) {
        // Maximum width in px, at least 1. It serves as an effect key and as input to
        // applyViewportRequest, while drawing uses the canvas size.
        val configuredWidth = constraints.maxWidth.toFloat().coerceAtLeast(1f)
        val defaultCandleSpacing = with(density) { 6.dp.toPx() }
        if (barSpacing == 0f) barSpacing = defaultCandleSpacing
        // Runs in composition whenever the interval differs from the fitted one, including the
        // first pass.
        if (fittedInterval != interval) {
            val previousInterval = fittedInterval
            fittedInterval = interval
            if (previousInterval != null && barSpacing > 0f) {
                // Keep the same time span on screen when switching intervals
                val previousSeconds = intervalSeconds(previousInterval)
                val nextSeconds = intervalSeconds(interval)
                if (previousSeconds > 0f && nextSeconds > 0f) {
                    // Scales the spacing by the ratio of bar durations. Going from 15m (900s) to
                    // 1h (3600s) at 6px gives 24px, which the 1.5 to 28dp bounds leave as is at
                    // density 1.
                    barSpacing = (barSpacing * (nextSeconds / previousSeconds))
                        .coerceIn(with(density) { 1.5.dp.toPx() }, with(density) { 28.dp.toPx() })
                }
            } else {
                // First fit, or a non-positive spacing: start from the default width.
                barSpacing = defaultCandleSpacing
            }
            // After any interval change, the view is pinned to the newest candle plus the gap and
            // resumes following. The crosshair is cleared because the indices now point at
            // different bars.
            rightIndex = usable.lastIndex + RIGHT_CANDLE_GAP
            followLive = true
            crosshairIndex = -1
        }
        // Keyed on the count, not the list, so a replaced list of the same size does not re-pin
        // the view. It does nothing once the user has panned away.
        LaunchedEffect(usable.size, configuredWidth) {
            if (followLive) {
                rightIndex = usable.lastIndex + RIGHT_CANDLE_GAP
            }
        }
        LaunchedEffect(viewportRequest.nonce) {
            // Nonce 0 is the default request, and this effect also runs on first composition with
            // it. Only a nonzero nonce applies the request's fit, zoom or range.
            applyViewportRequest(
                viewportRequest, density, configuredWidth, usable, defaultCandleSpacing,
                barSpacingState, rightIndexState, followLiveState, crosshairIndexState, interval,
            )
        }

        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(Unit) {
                    // Tap and transform detection run side by side as child coroutines of one
                    // scope. Both read the current state through the holders whenever an event
                    // arrives.
                    coroutineScope {
                        launch {
                            detectTapGestures { offset ->
                                val tapped = indexAtX(
                                    offset.x,
                                    plotWidth,
                                    fromIndex,
                                    barSpacing,
                                    latestCandles.value.lastIndex
                                )
                                // Tapping the crosshaired bar again clears the crosshair. Taps on
                                // the price scale return -1 from indexAtX, so they always clear
                                // it.
                                crosshairIndex = if (tapped == crosshairIndex) -1 else tapped
                            }
                        }
                        launch {
                            detectTransformGestures { _, pan, zoom, _ ->
                                if (zoom != 1f) {
                                    // Zoom scales the spacing within the same 1.5 to 28dp bounds
                                    // as an interval switch. rightIndex is not changed, so zooming
                                    // keeps the right edge fixed.
                                    barSpacingState.floatValue = (barSpacingState.floatValue * zoom)
                                        .coerceIn(1.5.dp.toPx(), 28.dp.toPx())
                                }
                                if (pan.x != 0f && barSpacing > 0f) {
                                    // Dragging right by 60px at 12px spacing moves the right edge
                                    // 5 bars earlier. The spacing read here already includes the
                                    // zoom from the same event.
                                    rightIndex -= pan.x / barSpacing
                                    followLive = false
                                }
                            }
                        }
                    }
                }
        ) {
            val priceScale = PRICE_SCALE_DP.dp.toPx()
            val timeAxis = TIME_AXIS_DP.dp.toPx()
            val chartWidth = (size.width - priceScale).coerceAtLeast(1f)
            plotWidth = chartWidth
            // At least 8 bars are shown even at large spacing. A 300px plot at 6px spacing gives
            // 50 bars. from is the fractional index at the left edge.
            val visibleBars = (chartWidth / barSpacing).coerceAtLeast(8f)
            val from = rightIndex - visibleBars
            fromIndex = from
            val lastIndex = usable.lastIndex
            // Both ends are clamped into the data, so the range scan below stays in bounds. When
            // the view is panned past the data, both collapse onto the edge candle.
            val firstVisible = floor(from).toInt().coerceIn(0, lastIndex)
            val lastVisible = ceil(rightIndex).toInt().coerceIn(0, lastIndex)

            // Gives null for indices outside the list, so disabled indicators (empty lists) add
            // nothing to the range.
            fun seriesAt(values: List<Double?>, index: Int): Double? = values.getOrNull(index)

            // Indicators are recomputed over the full series on every draw. Each result is plotted
            // at xOf(index), so it is treated as aligned by index with usable.
            val closes = usable.map { it.close!! }
            val averages = if (indicators.contains("sma")) simpleMovingAverage(closes, 20) else emptyList()
            val exponentialAverages = if (indicators.contains("ema")) exponentialMovingAverage(closes, 20) else emptyList()
            val bollinger = if (indicators.contains("bollinger")) bollingerBands(closes) else null
            val vwap = if (indicators.contains("vwap")) volumeWeightedAveragePrice(usable) else emptyList()
            val supertrendLine = if (indicators.contains("supertrend")) supertrend(usable) else emptyList()
            val rsi = if (indicators.contains("rsi")) relativeStrengthIndex(closes) else emptyList()
            val macd = if (indicators.contains("macd")) movingAverageConvergenceDivergence(closes) else null
            val stochastic = if (indicators.contains("stochastic")) stochasticOscillator(usable) else null
            val atr = if (indicators.contains("atr")) averageTrueRange(usable) else emptyList()
            // Panes are stacked in this fixed order, whatever order the indicator set is in.
            val selectedPanes = listOf("rsi", "macd", "stochastic", "atr").filter { indicators.contains(it) }
            val timeBottom = (size.height - timeAxis).coerceAtLeast(1f)
            // Example with two panes, a 574px timeBottom and density 1: min(126.3, min(150,
            // 129.2)) gives 126.3px per pane. That leaves 321.4px for prices.
            val paneHeight = if (selectedPanes.isEmpty()) 0f else min(
                0.22f * timeBottom,
                min(150.dp.toPx(), 0.45f * timeBottom / selectedPanes.size)
            )
            val priceBottom = timeBottom - selectedPanes.size * paneHeight

            // Price range covers the visible candles, the price overlays and the live price
            val visibleValues = buildList {
                for (index in firstVisible..lastVisible) {
                    add(usable[index].low!!)
                    add(usable[index].high!!)
                    seriesAt(averages, index)?.let { add(it) }
                    seriesAt(exponentialAverages, index)?.let { add(it) }
                    seriesAt(vwap, index)?.let { add(it) }
                    seriesAt(supertrendLine, index)?.let { add(it) }
                    if (bollinger != null) {
                        seriesAt(bollinger.upper, index)?.let { add(it) }
                        seriesAt(bollinger.lower, index)?.let { add(it) }
                    }
                }
                liveLastPrice?.takeIf { it.isFinite() }?.let { add(it) }
            }
            val minPrice = visibleValues.minOrNull() ?: usable[lastVisible].low!!
            val maxPrice = visibleValues.maxOrNull() ?: usable[lastVisible].high!!
            val span = maxPrice - minPrice
            // A flat range uses a span of 1. The flat price then maps to the bottom of the plot
            // instead of dividing by zero.
            val range = span.takeIf { it > 0.0 } ?: 1.0
            // 8% of the price area is left empty above and below the plotted range.
            val verticalPadding = priceBottom * 0.08f
            val plotHeight = (priceBottom - 2 * verticalPadding).coerceAtLeast(1f)

            // Paints an opaque background behind the price scale.
            drawRect(TradeZestColors.Canvas, Offset(chartWidth, 0f), Size(priceScale, size.height))
            drawLine(grid, Offset(chartWidth, 0f), Offset(chartWidth, timeBottom), 1f)
            drawLine(grid, Offset(0f, timeBottom), Offset(size.width, timeBottom), 1f)

            // The same choice was added to the range scan, so the tag stays inside the plotted
            // range.
            val lastPrice = liveLastPrice?.takeIf { it.isFinite() } ?: usable[lastIndex].close!!
            val lastPriceY = verticalPadding + (1f - ((lastPrice - minPrice) / range).toFloat()) * plotHeight
            val minPriceTagGap = 28.dp.toPx()
            // Five lines at quarter steps, labelled from maxPrice down to minPrice. A range of 100
            // to 120 gives 120, 115, 110, 105 and 100.
            for (index in 0 until 5) {
                val y = verticalPadding + index * plotHeight / 4f
                // Skip grid labels that would collide with the last price tag
                if (abs(y - lastPriceY) < minPriceTagGap) continue
                drawLine(grid, Offset(0f, y), Offset(chartWidth, y), 1f)
                drawAxisLabel(
                    axisPrice(maxPrice - index / 4.0 * span),
                    size.width - 6.dp.toPx(),
                    y + 4.dp.toPx(),
                    Paint.Align.RIGHT
                )
            }

            // Body width is 62% of the slot, clamped to 1.5 to 18 raw pixels.
            val candleWidth = (barSpacing * 0.62f).coerceIn(1.5f, 18f)

            // Each bar sits in the middle of its slot. With from 100 and spacing 12, index 105
            // lands at 66px, which is the inverse of indexAtX.
            fun xOf(index: Int): Float {
                return (index - from) * barSpacing + barSpacing / 2f
            }

            // maxPrice maps to the top padding and minPrice to the bottom of the plot.
            fun yOf(value: Double): Float {
                return verticalPadding + plotHeight * (1f - ((value - minPrice) / range).toFloat())
            }

            // Allows one candle width of margin, so bars cut by the edges are still drawn and then
            // clipped.
            fun onPlot(x: Float): Boolean = x >= -candleWidth && x <= chartWidth + candleWidth

            // A null ends the current segment, so warm-up gaps are not bridged. Off-screen points
            // are added too, and the clip hides them.
            fun drawSeries(values: List<Double?>, color: Color, strokeWidth: Float = 2f) {
                val path = Path()
                var started = false
                values.forEachIndexed { index, value ->
                    if (value == null) {
                        started = false
                        return@forEachIndexed
                    }
                    val x = xOf(index)
                    val y = yOf(value)
                    if (!started) {
                        path.moveTo(x, y)
                        started = true
                    } else {
                        path.lineTo(x, y)
                    }
                }
                drawPath(path, color, style = Stroke(strokeWidth))
            }

            // The clip keeps candles, overlays and panes off the price scale. Only drawing outside
            // this block reaches it.
            clipRect(right = chartWidth) {
                if (lineChart) {
                    drawSeries(closes, ups, 2.5f)
                } else {
                    usable.forEachIndexed { index, candle ->
                        val open = candle.open!!
                        val high = candle.high!!
                        val low = candle.low!!
                        val close = candle.close!!
                        // A candle with close equal to open counts as up.
                        val color = if (close >= open) ups else downs
                        val x = xOf(index)
                        if (onPlot(x)) {
                            drawLine(color, Offset(x, yOf(high)), Offset(x, yOf(low)), 2f)
                            val bodyTop = yOf(max(open, close))
                            // Bodies are at least 1.5px tall, so candles with equal open and close
                            // stay visible.
                            val bodyHeight = (yOf(min(open, close)) - bodyTop).coerceAtLeast(1.5f)
                            drawRect(color, Offset(x - candleWidth / 2f, bodyTop), Size(candleWidth, bodyHeight))
                        }
                    }
                }
                if (indicators.contains("volume")) {
                    // The maximum is taken over all candles, not only the visible ones, so bar
                    // heights stay the same while panning. Null volume counts as 0, and an
                    // all-zero series uses 1.
                    val maxVolume = usable.maxOf { it.volume ?: 0.0 }.takeIf { it > 0.0 } ?: 1.0
                    // Volume bars use the lower 18% of the price area
                    val volumeHeight = (priceBottom - 0.82f * priceBottom).coerceAtLeast(1f)
                    usable.forEachIndexed { index, candle ->
                        val x = xOf(index)
                        if (!onPlot(x)) return@forEachIndexed
                        val up = (candle.close ?: 0.0) >= (candle.open ?: 0.0)
                        // Bars grow up from priceBottom. At half the maximum volume and a 400px
                        // price area, a bar is 36px tall.
                        val barHeight = ((candle.volume ?: 0.0) / maxVolume).toFloat() * volumeHeight
                        drawRect(
                            (if (up) ups else downs).copy(alpha = 0.4f),
                            Offset(x - candleWidth / 2f, priceBottom - barHeight),
                            Size(candleWidth, barHeight)
                        )
                    }
                }
                if (averages.isNotEmpty()) drawSeries(averages, Color(0xFFF5A623))
                if (exponentialAverages.isNotEmpty()) drawSeries(exponentialAverages, Color(0xFF2962FF))
                if (bollinger != null) {
                    drawSeries(bollinger.upper, Color(0xFFCE93D8), 1.5f)
                    drawSeries(bollinger.middle, Color(0xFFAB47BC), 1.5f)
                    drawSeries(bollinger.lower, Color(0xFF7B1FA2), 1.5f)
                }
                if (vwap.isNotEmpty()) drawSeries(vwap, Color(0xFFFF6D00))
                if (supertrendLine.isNotEmpty()) drawSeries(supertrendLine, Color(0xFF00BCD4))

                // Each pane sits directly below the previous one, starting at the bottom of the
                // price area.
                selectedPanes.forEachIndexed { paneIndex, pane ->
                    val top = priceBottom + paneIndex * paneHeight
                    drawLine(grid, Offset(0f, top), Offset(chartWidth, top), 1f)

                    // Maps a value into the pane with 8px insets top and bottom. An empty range
                    // falls back to 1.
                    fun paneY(value: Double, minValue: Double, maxValue: Double): Float {
                        val paneRange = (maxValue - minValue).takeIf { it > 0.0 } ?: 1.0
                        return top + 8f + (paneHeight - 16f) * (1f - ((value - minValue) / paneRange).toFloat())
                    }

                    // Same segment logic as drawSeries, but uses the pane's own scale.
                    fun drawPane(values: List<Double?>, color: Color, minValue: Double, maxValue: Double) {
                        val path = Path()
                        var started = false
                        values.forEachIndexed { index, value ->
                            if (value == null) {
                                started = false
                                return@forEachIndexed
                            }
                            val x = xOf(index)
                            val y = paneY(value, minValue, maxValue)
                            if (!started) {
                                path.moveTo(x, y)
                                started = true
                            } else {
                                path.lineTo(x, y)
                            }
                        }
                        drawPath(path, color, style = Stroke(2f))
                    }

                    when (pane) {
                        "atr" -> {
                            val atrValues = atr.filterNotNull()
                            // ATR is scaled from 0 to its largest value over the whole series.
                            drawPane(atr, Color(0xFF8D6E63), 0.0, atrValues.maxOrNull() ?: 1.0)
                        }
                        "rsi" -> {
                            // Guide lines at 80 and 20 on the fixed 0 to 100 scale.
                            drawLine(
                                grid,
                                Offset(0f, paneY(80.0, 0.0, 100.0)),
                                Offset(chartWidth, paneY(80.0, 0.0, 100.0)),
                                1f
                            )
                            drawLine(
                                grid,
                                Offset(0f, paneY(20.0, 0.0, 100.0)),
                                Offset(chartWidth, paneY(20.0, 0.0, 100.0)),
                                1f
                            )
                            drawPane(rsi, Color(0xFFE040FB), 0.0, 100.0)
                        }
                        "macd" -> {
                            // Without data, the rest of this pane is left undrawn, its label
                            // included.
                            val macdValues = macd ?: return@forEachIndexed
                            // MACD, signal and histogram share one scale, so their heights can be
                            // compared and the histogram's zero line matches the lines.
                            val allValues = (macdValues.macd + macdValues.signal + macdValues.histogram).filterNotNull()
                            val low = allValues.minOrNull() ?: 0.0
                            val high = allValues.maxOrNull() ?: 1.0
                            macdValues.histogram.forEachIndexed { index, value ->
                                if (value != null) {
                                    val x = xOf(index)
                                    val y = paneY(value, low, high)
                                    val zeroY = paneY(0.0, low, high)
                                    // Histogram bars run from the zero line and are at most 4px
                                    // wide.
                                    drawLine(
                                        if (value >= 0.0) Color(0x9926A69A) else Color(0x99EF5350),
                                        Offset(x, zeroY),
                                        Offset(x, y),
                                        candleWidth.coerceAtMost(4f)
                                    )
                                }
                            }
                            drawPane(macdValues.macd, Color(0xFF29B6F6), low, high)
                            drawPane(macdValues.signal, Color(0xFFFF7043), low, high)
                        }
                        "stochastic" -> {
                            val stochasticValues = stochastic ?: return@forEachIndexed
                            drawPane(stochasticValues.percentK, Color(0xFF66BB6A), 0.0, 100.0)
                            drawPane(stochasticValues.percentD, Color(0xFFFFEE58), 0.0, 100.0)
                        }
                    }

                    // The value shown is for the crosshair bar, or else the last bar. MACD shows
                    // its main line and stochastic shows %K.
                    val selectedIndex = if (crosshairIndex in usable.indices) crosshairIndex else lastIndex
                    val value = when (pane) {
                        "rsi" -> rsi.getOrNull(selectedIndex)
                        "macd" -> macd?.macd?.getOrNull(selectedIndex)
                        "stochastic" -> stochastic?.percentK?.getOrNull(selectedIndex)
                        else -> atr.getOrNull(selectedIndex)
                    }
                    // Label and value colour come from chartIndicatorOptions when the id matches.
                    // Otherwise the id is shown in upper case with the crosshair colour.
                    val indicator = chartIndicatorOptions.firstOrNull { it.id == pane }
                    val label = indicator?.label ?: pane.uppercase(Locale.ROOT)
                    drawPaneLabel(
                        label,
                        value?.let { axisPrice(it) },
                        if (indicator != null) indicator.color else crosshair,
                        6.dp.toPx(),
                        top + 13.dp.toPx()
                    )
                }
            }

            // The line is coloured up when the last price is at or above the last candle's open,
            // so a live price is compared with that open.
            val lastUp = lastPrice >= (usable[lastIndex].open ?: lastPrice)
            val lastPriceDash = PathEffect.dashPathEffect(floatArrayOf(8f, 6f), 0f)
            drawLine(
                if (lastUp) ups else downs,
                Offset(0f, lastPriceY),
                Offset(chartWidth, lastPriceY),
                1.5f,
                pathEffect = lastPriceDash
            )
            // Drawn after the grid labels so it covers them. Its right edge is 4dp inside the
            // canvas.
            drawLastPriceTag(axisPrice(lastPrice), size.width - 4.dp.toPx(), lastPriceY, if (lastUp) ups else downs)

            // The horizontal line snaps to the candle's close, not to the tap y. The vertical line
            // spans the full height, including panes and the time axis.
            if (crosshairIndex in usable.indices) {
                val candle = usable[crosshairIndex]
                val x = xOf(crosshairIndex)
                val y = yOf(candle.close!!)
                val crosshairDash = PathEffect.dashPathEffect(floatArrayOf(8f, 6f), 0f)
                drawLine(crosshair, Offset(x, 0f), Offset(x, size.height), 1.5f, pathEffect = crosshairDash)
                drawLine(crosshair, Offset(0f, y), Offset(chartWidth, y), 1.5f, pathEffect = crosshairDash)
                drawCircle(Color.White, radius = 4f, center = Offset(x, y))
                drawAxisLabel(axisPrice(candle.close!!), size.width - 6.dp.toPx(), y + 4.dp.toPx(), Paint.Align.RIGHT)
            }

            // Time labels on multiples of the step so they stay put while panning
            val labelStep = (visibleBars / 4f).roundToInt().coerceAtLeast(1)
            // Rounds firstVisible up to a multiple of the step. With 50 visible bars, the step is
            // 13, and firstVisible 30 becomes 39.
            var labelIndex = (firstVisible + labelStep - 1) / labelStep * labelStep
            while (labelIndex <= lastVisible) {
                val x = xOf(labelIndex)
                // Skips labels too close to the left edge or to the price scale.
                if (x > 28.dp.toPx() && x < chartWidth - 8.dp.toPx()) {
                    drawAxisLabel(axisTime(usable, labelIndex), x, size.height - 6.dp.toPx(), Paint.Align.CENTER)
                }
                labelIndex += labelStep
            }
        }

        // The legend is a Text laid over the canvas. It reads crosshairIndex, so a tap updates it
        // as well.
        val legendIndex = if (crosshairIndex in usable.indices) crosshairIndex else usable.lastIndex
        val legendCandle = usable[legendIndex]
        val legendUp = (legendCandle.close ?: 0.0) >= (legendCandle.open ?: 0.0)
        // End padding of 62dp keeps the one-line legend clear of the 58dp price scale.
        Text(
            text = buildAnnotatedString {
                legendTime(usable, legendIndex)?.let { time ->
                    withStyle(SpanStyle(color = TradeZestColors.Muted)) {
                        append("$time  ")
                    }
                }
                // Values that are null are left out together with their letter.
                for ((label, value) in listOf(
                    "O" to legendCandle.open,
                    "H" to legendCandle.high,
                    "L" to legendCandle.low,
                    "C" to legendCandle.close
                )) {
                    if (value == null) continue
                    withStyle(SpanStyle(color = TradeZestColors.Muted)) {
                        append("$label ")
                    }
                    withStyle(SpanStyle(color = if (legendUp) ups else downs)) {
                        append(formatPrice(value))
                    }
                    append("  ")
                }
            },
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(start = 6.dp, top = 6.dp, end = 62.dp)
                .background(TradeZestColors.Canvas.copy(alpha = 0.85f), RoundedCornerShape(4.dp))
                .padding(horizontal = 6.dp, vertical = 4.dp),
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1
        )
    }
}

/**
 * Formats the candle time for the legend in a fixed Asia/Kolkata zone with US month names. It
 * returns null for a missing, zero or negative time.
 */
private fun legendTime(values: List<CandleDto>, index: Int): String? {
    val time = values.getOrNull(index)?.time ?: return null
    if (time <= 0L) return null
    // Timestamps may arrive in seconds or milliseconds
    val millis = if (time > 10_000_000_000L) time else time * 1_000L
    val previous = values.getOrNull(index - 1)?.time
    // Each of the two timestamps is converted to milliseconds on its own. The gap is then divided
    // back to seconds.
    val diff = previous?.let { abs(millis - if (it > 10_000_000_000L) it else it * 1_000L) / 1_000L } ?: 0L
    // The gap is in seconds, whatever the timestamps' unit. 72_000 is 20 hours, so daily bars get
    // a date pattern. The first candle has no previous one, so it gets the time pattern.
    val pattern = if (diff >= 72_000L) "d MMM yy" else "d MMM HH:mm"
    return SimpleDateFormat(pattern, Locale.US).apply {
        timeZone = TimeZone.getTimeZone("Asia/Kolkata")
    }.format(Date(millis))
}

/**
 * Draws the muted label and then, if there is a value, the bold coloured value after the label
 * plus two spaces of measured width.
 */
private fun DrawScope.drawPaneLabel(label: String, value: String?, color: Color, x: Float, y: Float) {
    val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = TradeZestColors.Muted.toArgb()
        textSize = 10.sp.toPx()
    }
    val canvas = drawContext.canvas.nativeCanvas
    canvas.drawText(label, x, y, labelPaint)
    if (!value.isNullOrBlank()) {
        // Turns the Compose colour channels from 0 to 1 floats into a 0 to 255 ARGB int for the
        // native Paint.
        val valueColor = android.graphics.Color.argb(
            (color.alpha * 255).roundToInt(),
            (color.red * 255).roundToInt(),
            (color.green * 255).roundToInt(),
            (color.blue * 255).roundToInt()
        )
        val valuePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = valueColor
            textSize = 10.sp.toPx()
            isFakeBoldText = true
        }
        canvas.drawText(value, x + labelPaint.measureText("$label  "), y, valuePaint)
    }
}

/**
 * Any string not listed, "15m" included, falls back to 900 seconds.
 */
internal fun intervalSeconds(value: String): Float {
    return when (value) {
        "1m" -> 60f
        "5m" -> 300f
        "1h" -> 3_600f
        "1d" -> 86_400f
        else -> 900f
    }
}

/**
 * Returns -1 when the geometry is degenerate, when there is no data, or when the tap is right of
 * the plot, on the price scale.
 */
internal fun indexAtX(x: Float, plotWidth: Float, from: Float, barSpacing: Float, last: Int): Int {
    if (plotWidth <= 0f || barSpacing <= 0f || x > plotWidth || last < 0) return -1
    // Maps a tap x back to a bar index using the geometry from the last draw, where bars sit half a
    // slot in (see xOf). For example, from 100.0, x 66px and spacing 12px give 105. The result is
    // clamped to 0..last, so taps past either end of the data pick the edge candle.
    return (from + x / barSpacing - 0.5f).roundToInt().coerceIn(0, last)
}

/**
 * White, right-aligned text in a colour-filled box centred on y. The box is the text width plus
 * 4dp on each side and 16dp tall. The text size is given in dp, not sp.
 */
private fun DrawScope.drawLastPriceTag(text: String, right: Float, y: Float, color: Color) {
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = android.graphics.Color.WHITE
        textSize = 11.dp.toPx()
        textAlign = Paint.Align.RIGHT
    }
    val padding = 4.dp.toPx()
    val width = paint.measureText(text) + 2 * padding
    val height = 16.dp.toPx()
    drawRect(color, Offset(right - width, y - height / 2f), Size(width, height))
    drawContext.canvas.nativeCanvas.drawText(text, right - padding, y + 4.dp.toPx(), paint)
}

/**
 * Muted 10sp text with its baseline at y. The callers add 4dp to y so the text sits roughly
 * centred on its line.
 */
private fun DrawScope.drawAxisLabel(text: String, x: Float, y: Float, align: Paint.Align) {
    val canvas = drawContext.canvas.nativeCanvas
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = TradeZestColors.Muted.toArgb()
        textSize = 10.sp.toPx()
        textAlign = align
    }
    canvas.drawText(text, x, y, paint)
}

/**
 * Magnitudes of 100 or more get one decimal, smaller ones get two, both with US grouping. 1234.56
 * gives "1,234.6" and 99.5 gives "99.50".
 */
private fun axisPrice(value: Double): String {
    return if (abs(value) >= 100.0) "%,.1f".format(Locale.US, value) else "%,.2f".format(Locale.US, value)
}

/**
 * Same unit and gap rules as legendTime, with shorter patterns. It returns an empty string instead
 * of null. The gap is measured to the candle just before, not to the previous label.
 */
private fun axisTime(values: List<CandleDto>, index: Int): String {
    val time = values.getOrNull(index)?.time ?: return ""
    if (time <= 0L) return ""
    val millis = if (time > 10_000_000_000L) time else time * 1_000L
    val previous = values.getOrNull(index - 1)?.time
    val diff = previous?.let { abs(millis - if (it > 10_000_000_000L) it else it * 1_000L) / 1_000L } ?: 0L
    val pattern = if (diff >= 72_000L) "d MMM" else "HH:mm"
    return SimpleDateFormat(pattern, Locale.US).apply {
        timeZone = TimeZone.getTimeZone("Asia/Kolkata")
    }.format(Date(millis))
}
