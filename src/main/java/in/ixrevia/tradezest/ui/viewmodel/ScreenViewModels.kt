package `in`.ixrevia.tradezest.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import `in`.ixrevia.tradezest.data.api.CandleDto

/**
 * Applies a live [price] to the chart data: when the latest candle's period has elapsed,
 * appends a new candle carrying [price] as open/high/low/close; otherwise sets the latest
 * candle's close to [price] and widens its high/low if the price lies outside them.
 *
 * Returns [candles] unchanged when there are no candles, or when nothing visibly moved.
 */
internal fun applyLivePrice(
  candles: List<CandleDto>,
  price: Double,
  interval: String,
): List<CandleDto> {
  val live = price
  val last = candles.lastOrNull() ?: return candles
  // Period in seconds; 1M counts as 30 days, and unknown intervals fall back to 15 minutes.
  val period =
    when (interval) {
      "1m" -> 60L
      "5m" -> 300L
      "15m" -> 900L
      "1h" -> 3_600L
      "1d" -> 86_400L
      "1w" -> 604_800L
      "1M" -> 2_592_000L
      else -> 900L
    }
  val now = System.currentTimeMillis() / 1000
  val lastTime = last.time
  // Times are epoch seconds; a candle without a time is always updated in place. Example: lastTime
  // 1000, period 60, now 1130 gives barStart 1120.
  if (lastTime != null && now >= lastTime + period) {
    // Align the new candle to a whole number of periods after the last one.
    val barStart = lastTime + ((now - lastTime) / period) * period
    return candles +
      CandleDto(
        time = barStart,
        open = live,
        high = live,
        low = live,
        close = live,
        volume = 0.0,
      )
  }
  // A missing high or low takes the live price.
  val high = maxOf(last.high ?: live, live)
  val low = minOf(last.low ?: live, live)
  // No change → hand back the *same* list.
  if (last.close == live && last.high == high && last.low == low) return candles
  return candles.dropLast(1) + last.copy(close = live, high = high, low = low)
}

private inline fun <reified VM : ViewModel> simpleFactory(
  crossinline create: () -> VM
): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
  // modelClass is ignored; the factory always returns the result of create().
  @Suppress("UNCHECKED_CAST")
  override fun <T : ViewModel> create(modelClass: Class<T>): T = create() as T
}
