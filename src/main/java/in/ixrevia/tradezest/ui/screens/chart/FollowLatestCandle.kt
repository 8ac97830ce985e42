/*
 * Re-anchors the right edge to the newest candle plus RIGHT_CANDLE_GAP and turns live following on
 * in three cases: following is on, the edge is still 0, or it sits over half a bar past that
 * target.
 */
package `in`.ixrevia.tradezest.ui.screens.chart

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import `in`.ixrevia.tradezest.data.api.CandleDto

private suspend fun followLatestCandle(
    usable: List<CandleDto>,
    followLive: MutableState<Boolean>,
    rightIndex: MutableFloatState
) {
    val targetIndex = usable.lastIndex + RIGHT_CANDLE_GAP
    if (followLive.value || rightIndex.floatValue == 0f || rightIndex.floatValue > targetIndex + 0.5f) {
        rightIndex.floatValue = targetIndex
        followLive.value = true
    }
}
