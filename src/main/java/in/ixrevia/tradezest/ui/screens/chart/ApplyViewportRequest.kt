/*
 * Applies one viewport request to the shared zoom and scroll state. A fit resets spacing and pins
 * the right edge past the newest candle, a zoom factor rescales how many bars fill the plot, and a
 * day range sizes the spacing to that span. The steps run in this order, so a later step
 * overwrites the barSpacing set by an earlier one.
 */
package `in`.ixrevia.tradezest.ui.screens.chart

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import `in`.ixrevia.tradezest.data.api.CandleDto

internal suspend fun applyViewportRequest(
    viewportRequest: ChartViewportRequest,
    density: Density,
    widthPx: Float,
    usable: List<CandleDto>,
    defaultSpacing: Float,
    barSpacing: MutableFloatState,
    rightIndex: MutableFloatState,
    followLive: MutableState<Boolean>,
    crosshairIndex: MutableIntState,
    interval: String
) {
    // A zero nonce or non-positive spacing leaves every value untouched, which also keeps the zoom
    // step below from dividing by zero.
    if (viewportRequest.nonce == 0 || barSpacing.floatValue <= 0f) return
    val priceAxisPx = with(density) { PRICE_SCALE_DP.dp.toPx() }
    val plotPx = (widthPx - priceAxisPx).coerceAtLeast(1f)
    val minSpacingPx = with(density) { 1.5.dp.toPx() }
    val maxSpacingPx = with(density) { 28.dp.toPx() }
    // Clamped to at least 8 so the coerceIn ranges below are never empty.
    val maxVisibleBars = (usable.size + RIGHT_CANDLE_GAP).coerceAtLeast(8f)
    if (viewportRequest.fit) {
        barSpacing.floatValue = defaultSpacing
        rightIndex.floatValue = usable.lastIndex + RIGHT_CANDLE_GAP
        followLive.value = true
        crosshairIndex.intValue = -1
    }
    viewportRequest.zoomFactor?.let { factor ->
        val currentVisibleBars = (plotPx / barSpacing.floatValue).coerceAtLeast(8f)
        // At density 1, an 800 px plot at 10 px spacing shows 80 bars; factor 0.5 gives 40 bars
        // and 20 px spacing.
        val nextVisibleBars = (currentVisibleBars * factor).coerceIn(8f, maxVisibleBars)
        barSpacing.floatValue = (plotPx / nextVisibleBars).coerceIn(minSpacingPx, maxSpacingPx)
    }
    viewportRequest.rangeDays?.let { days ->
        val targetBars = (days * 86_400f / intervalSeconds(interval)).coerceAtLeast(24f).coerceAtMost(maxVisibleBars)
        barSpacing.floatValue = (plotPx / targetBars).coerceIn(minSpacingPx, maxSpacingPx)
        rightIndex.floatValue = usable.lastIndex + RIGHT_CANDLE_GAP
        followLive.value = true
    }
}
