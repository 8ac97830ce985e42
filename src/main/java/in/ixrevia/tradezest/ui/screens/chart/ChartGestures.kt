/*
 * Installs the chart's pointer handling. It converts the 1.5 dp and 28 dp spacing limits to pixels
 * and reads the touch slop once. It then hands each gesture in turn to trackChartGestures through
 * awaitEachGesture, which starts the next gesture only after all pointers lift.
 */
package `in`.ixrevia.tradezest.ui.screens.chart

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp
import `in`.ixrevia.tradezest.data.api.CandleDto

private suspend fun PointerInputScope.chartGestures(
    barSpacingState: MutableFloatState,
    latestCandles: State<List<CandleDto>>,
    plotWidth: MutableFloatState,
    fromIndex: MutableFloatState,
    barSpacing: MutableFloatState,
    crosshairIndex: MutableIntState,
    rightIndex: MutableFloatState,
    followLive: MutableState<Boolean>
) {
    val minSpacing = 1.5.dp.toPx()
    val maxSpacing = 28.dp.toPx()
    val touchSlop = viewConfiguration.touchSlop
    awaitEachGesture {
        // Zoom results are written to barSpacingState, while a tap's hit test reads barSpacing, so
        // both are passed on.
        trackChartGestures(
            touchSlop,
            latestCandles,
            barSpacingState,
            minSpacing,
            maxSpacing,
            plotWidth,
            fromIndex,
            barSpacing,
            crosshairIndex,
            rightIndex,
            followLive
        )
    }
}
