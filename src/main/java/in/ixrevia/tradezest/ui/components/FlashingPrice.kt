/*
 * Shows a price as single-line text whose background briefly flashes when the numeric value
 * changes. The remembered previous value and flash state persist across recompositions. A
 * LaunchedEffect keyed on the value compares the new value with the previous one, sets the flash
 * direction, then resets it after a delay. The background and text colour are derived from the
 * flash state on each recomposition.
 */
package `in`.ixrevia.tradezest.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import `in`.ixrevia.tradezest.ui.theme.TradeZestColors

import kotlinx.coroutines.delay

@Composable
fun FlashingPrice(
    value: Double?,
    text: String,
    fontSize: TextUnit = 14.sp,
    fontWeight: FontWeight = FontWeight.SemiBold,
    color: Color = TradeZestColors.Text,
    modifier: Modifier = Modifier,
) {
    // Starts as null, so the first value the composable receives is only recorded and never
    // flashes.
    val previousPrice = remember { mutableStateOf<Double?>(null) }
    val flash = remember { mutableStateOf(PriceFlash.None) }

    // Flash up/down when the value changes, then clear after a short delay
    LaunchedEffect(value) {
        // The old value has to be read before it is overwritten, so the comparison uses the value
        // from the previous effect run rather than the current one.
        val previous = previousPrice.value
        previousPrice.value = value

        // A flash needs two known, different values: going from null to 10.0, from 10.0 to null,
        // or from 10.0 to 10.0 only updates the record.
        if (previous == null || value == null || previous == value) return@LaunchedEffect

        flash.value = if (value > previous) PriceFlash.Up else PriceFlash.Down
        // If the value changes during this wait, the effect's key changes and this coroutine is
        // cancelled before the reset runs.
        delay(1_200)
        flash.value = PriceFlash.None
    }

    val background = when (flash.value) {
        PriceFlash.Up -> TradeZestColors.GreenFlash
        PriceFlash.Down -> TradeZestColors.Sell
        PriceFlash.None -> Color.Transparent
    }

    // Text turns white whenever a green or sell-coloured background is showing.
    val textColor = if (flash.value == PriceFlash.None) color else Color.White

    Text(
        text = text,
        color = textColor,
        modifier = modifier
            .wrapContentWidth()
            .background(background)
            .padding(horizontal = 2.dp, vertical = 2.dp),
        maxLines = 1,
        softWrap = false,
        overflow = TextOverflow.Clip,
        style = TextStyle(
            fontSize = fontSize,
            fontWeight = fontWeight,
            fontFeatureSettings = "tnum",
            letterSpacing = (-0.2).sp,
            lineHeight = fontSize,
        ),
    )
}
