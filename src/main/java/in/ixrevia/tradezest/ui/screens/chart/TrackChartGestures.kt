/*
 * Tracks one touch gesture from the first down until every pointer lifts. A pinch, or a drag past
 * the touch slop, changes the bar spacing and the right-edge index. A single-finger touch that
 * never passes the slop toggles the crosshair instead. Motion is summed over the whole gesture, so
 * a gesture that becomes a pan stays one.
 */
package `in`.ixrevia.tradezest.ui.screens.chart

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.unit.dp
import `in`.ixrevia.tradezest.data.api.CandleDto
import kotlin.math.abs

internal suspend fun AwaitPointerEventScope.trackChartGestures(
    touchSlop: Float,
    latestCandles: State<List<CandleDto>>,
    spacingState: MutableFloatState,
    minSpacing: Float,
    maxSpacing: Float,
    plotWidth: MutableFloatState,
    fromIndex: MutableFloatState,
    barSpacing: MutableFloatState,
    crosshairIndex: MutableIntState,
    rightIndex: MutableFloatState,
    followLive: MutableState<Boolean>
) {
    val firstDown = awaitFirstDown(requireUnconsumed = false)
    val downX = firstDown.position.x
    var totalMotion = 0f
    var sawTwoFingerGesture = false

    while (true) {
        val event = awaitPointerEvent()
        val zoom = event.calculateZoom()
        val pan = event.calculatePan()
        val activePointers = event.changes.filter { it.pressed }
        // Stays true once set, so a pinch never ends in a crosshair toggle.
        if (activePointers.size >= 2) sawTwoFingerGesture = true
        if (activePointers.isEmpty()) break
        totalMotion += abs(pan.x) + abs(pan.y)
        // Any zoom ratio other than 1 counts as a pan at once, even before the slop is reached.
        val isPan = zoom != 1f || totalMotion > touchSlop
        if (isPan) {
            val candles = latestCandles.value
            val priceAxisPx = PRICE_SCALE_DP.dp.toPx()
            val plotPx = (size.width - priceAxisPx).coerceAtLeast(1f)
            val nextSpacing = (spacingState.floatValue * zoom).coerceIn(minSpacing, maxSpacing)
            spacingState.floatValue = nextSpacing
            if (pan.x != 0f) {
                val visibleBars = plotPx / nextSpacing.coerceAtLeast(1f)
                val maxIndex = (candles.size - 1).coerceAtLeast(0) + RIGHT_CANDLE_GAP
                // With 800 px at 10 px spacing, 80 bars are visible, so the right edge cannot go
                // below index 32; capping at maxIndex keeps the range valid.
                val minIndex = (visibleBars * 0.4f).coerceAtMost(maxIndex)
                // A rightward drag lowers the index; 50 px at 10 px spacing moves back 5 bars.
                val nextIndex = (rightIndex.floatValue - pan.x / nextSpacing).coerceIn(minIndex, maxIndex)
                rightIndex.floatValue = nextIndex
                followLive.value = nextIndex >= maxIndex - 0.5f
            }
            event.changes.forEach { change ->
                if (change.positionChanged()) change.consume()
            }
        }
    }
    // A single-finger touch that stayed within the slop toggles the crosshair.
    if (!sawTwoFingerGesture && totalMotion <= touchSlop) {
        val newIndex = indexAtX(
            downX,
            plotWidth.floatValue,
            fromIndex.floatValue,
            barSpacing.floatValue,
            latestCandles.value.lastIndex
        )
        // A tap within one bar of the shown crosshair clears it: at 10, a new index of 11 gives -1
        // and 13 moves it.
        crosshairIndex.intValue =
            if (crosshairIndex.intValue >= 0 && abs(crosshairIndex.intValue - newIndex) <= 1) -1 else newIndex
    }
}
