/*
 * Computes technical chart indicators from plain closing prices or from candles with nullable
 * fields. Every output series has one entry per input bar, and null marks bars that lack enough
 * history. Several indicators build on others: simpleMovingAverage gives the Bollinger middle band
 * and stochastic %D, exponentialMovingAverage feeds MACD, and averageTrueRange drives supertrend.
 * chartIndicatorOptions lists the selectable indicators by id, and defaultChartIndicators picks
 * two of those ids.
 */
package `in`.ixrevia.tradezest.ui.screens.chart

import androidx.compose.ui.graphics.Color
import `in`.ixrevia.tradezest.data.api.CandleDto
import java.time.Instant
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sqrt

internal val chartIndicatorOptions = listOf(
    ChartIndicator("sma", "20 DMA", Color(0xFFF5A623)),
    ChartIndicator("rsi", "RSI 14", Color(0xFFE040FB)),
    ChartIndicator("volume", "Volume", Color(0xFF26A69A)),
    ChartIndicator("ema", "EMA 20", Color(0xFF2962FF)),
    ChartIndicator("bollinger", "Bollinger", Color(0xFFAB47BC)),
    ChartIndicator("vwap", "VWAP", Color(0xFFFF6D00)),
    ChartIndicator("macd", "MACD", Color(0xFF29B6F6)),
    ChartIndicator("stochastic", "Stochastic", Color(0xFF66BB6A)),
    ChartIndicator("atr", "ATR 14", Color(0xFF8D6E63)),
    ChartIndicator("supertrend", "Supertrend", Color(0xFF00BCD4)),
)

/**
 * Both ids must match entries in chartIndicatorOptions.
 */
internal val defaultChartIndicators = setOf("volume", "rsi")

/**
 * Entry i averages the window of period values ending at i, so the first period-1 entries are
 * null; with period 3, values 1,2,3,4 give null,null,2,3.
 */
internal fun simpleMovingAverage(values: List<Double>, period: Int): List<Double?> =
    values.indices.map { index ->
        if (index < period - 1) null else values.subList(index - period + 1, index + 1).average()
    }

internal fun exponentialMovingAverage(values: List<Double>, period: Int): List<Double?> {
    val output = MutableList<Double?>(values.size) { null }
    // With fewer values than period, every entry stays null.
    if (values.size < period) return output
    val multiplier = 2.0 / (period + 1)
    // The first average is seeded at index period-1 with the simple mean of the first period
    // values.
    output[period - 1] = values.subList(0, period).average()
    for (index in period until values.size) {
        val previous = output[index - 1] ?: continue
        // Example with period 3 and multiplier 0.5: seed mean(1,2,3)=2, next value 6 gives
        // (6-2)*0.5+2=4.
        output[index] = (values[index] - previous) * multiplier + previous
    }
    return output
}

internal fun relativeStrengthIndex(closes: List<Double>, period: Int = 14): List<Double?> {
    val output = MutableList<Double?>(closes.size) { null }
    // The first RSI needs period price changes, so it needs at least period+1 closes and lands at
    // index period.
    if (closes.size <= period) return output
    var gain = 0.0
    var loss = 0.0
    for (index in 1..period) {
        val delta = closes[index] - closes[index - 1]
        gain += max(delta, 0.0)
        loss += max(-delta, 0.0)
    }
    var averageGain = gain / period
    var averageLoss = loss / period
    output[period] = rsiFromAverages(averageLoss, averageGain)
    // Wilder smoothing of the average gain and loss
    for (index in period + 1 until closes.size) {
        val delta = closes[index] - closes[index - 1]
        averageGain = ((averageGain * (period - 1)) + max(delta, 0.0)) / period
        averageLoss = ((averageLoss * (period - 1)) + max(-delta, 0.0)) / period
        output[index] = rsiFromAverages(averageLoss, averageGain)
    }
    return output
}

/**
 * A zero average loss returns 100, even when the gain is also zero; otherwise gain 2 and loss 1
 * give 100-100/3≈66.7.
 */
private fun rsiFromAverages(averageLoss: Double, averageGain: Double): Double =
    if (averageLoss == 0.0) 100.0 else 100.0 - (100.0 / (averageGain / averageLoss + 1.0))

internal fun averageTrueRange(candles: List<CandleDto>, period: Int = 14): List<Double?> {
    val output = MutableList<Double?>(candles.size) { null }
    if (candles.size <= period) return output
    // True range is the largest of the bar's range and its gaps to the previous close; a missing
    // high or low counts as 0, and a missing previous close falls back to the bar's own low.
    val trueRanges = candles.mapIndexed { index, candle ->
        val high = candle.high ?: return@mapIndexed 0.0
        val low = candle.low ?: return@mapIndexed 0.0
        if (index == 0) high - low else {
            val previous = candles[index - 1].close ?: low
            max(high - low, max(abs(high - previous), abs(low - previous)))
        }
    }
    // Seeded at index period-1 with the plain mean of the first period true ranges, then
    // Wilder-smoothed like RSI.
    output[period - 1] = trueRanges.subList(0, period).average()
    for (index in period until candles.size) {
        val previous = output[index - 1] ?: continue
        output[index] = ((previous * (period - 1)) + trueRanges[index]) / period
    }
    return output
}

internal fun bollingerBands(closes: List<Double>, period: Int = 20, deviation: Double = 2.0): Bollinger {
    val middle = simpleMovingAverage(closes, period)
    val upper = MutableList<Double?>(closes.size) { null }
    val lower = MutableList<Double?>(closes.size) { null }
    for (index in period - 1 until closes.size) {
        val mean = middle[index] ?: continue
        // Population variance, dividing by period: closes 1,2,3 give mean 2, variance 2/3 and a
        // band of about 1.63 at deviation 2.
        val variance = closes.subList(index - period + 1, index + 1)
            .sumOf { (it - mean) * (it - mean) } / period
        val band = sqrt(variance) * deviation
        upper[index] = mean + band
        lower[index] = mean - band
    }
    return Bollinger(upper, middle, lower)
}

internal fun volumeWeightedAveragePrice(candles: List<CandleDto>): List<Double> {
    var cumulativePriceVolume = 0.0
    var cumulativeVolume = 0.0
    var currentDay: String? = null
    return candles.map { candle ->
        // Accumulation restarts whenever the UTC date changes
        val day = candle.time?.let { Instant.ofEpochSecond(it).toString().take(10) }
        if (day != currentDay) {
            cumulativePriceVolume = 0.0
            cumulativeVolume = 0.0
            currentDay = day
        }
        // Negative volume is clamped to zero, and a missing high or low in the typical price falls
        // back to close.
        val volume = max(0.0, candle.volume ?: 0.0)
        val typicalPrice = ((candle.high ?: candle.close ?: 0.0) + (candle.low ?: candle.close ?: 0.0) + (candle.close ?: 0.0)) / 3.0
        cumulativePriceVolume += typicalPrice * volume
        cumulativeVolume += volume
        // Until any volume accumulates, the candle's own close is returned.
        if (cumulativeVolume > 0) cumulativePriceVolume / cumulativeVolume else (candle.close ?: 0.0)
    }
}

internal fun movingAverageConvergenceDivergence(closes: List<Double>): Macd {
    val fast = exponentialMovingAverage(closes, 12)
    val slow = exponentialMovingAverage(closes, 26)
    // The MACD line exists only where the 26-period EMA does, from index 25 onward.
    val line = closes.indices.map { index -> if (fast[index] != null && slow[index] != null) fast[index]!! - slow[index]!! else null }
    val signal = MutableList<Double?>(closes.size) { null }
    val lineIndexes = line.indices.filter { line[it] != null }
    // The signal is a 9-period EMA over the non-null line values, seeded with their first nine's
    // mean; with a contiguous line the first signal lands at index 33.
    if (lineIndexes.size >= 9) {
        val start = lineIndexes[8]
        signal[start] = lineIndexes.take(9).sumOf { line[it] ?: 0.0 } / 9.0
        val multiplier = 2.0 / 10.0
        for (offset in 9 until lineIndexes.size) {
            val index = lineIndexes[offset]
            val previousIndex = lineIndexes[offset - 1]
            val previous = signal[previousIndex] ?: continue
            val value = line[index] ?: continue
            signal[index] = (value - previous) * multiplier + previous
        }
    }
    val histogram = closes.indices.map { index ->
        if (line[index] != null && signal[index] != null) line[index]!! - signal[index]!! else null
    }
    return Macd(line, signal, histogram)
}

internal fun stochasticOscillator(candles: List<CandleDto>, period: Int = 14): Stochastic {
    val k = candles.mapIndexed { index, candle ->
        if (index < period - 1) return@mapIndexed null
        val window = candles.subList(index - period + 1, index + 1)
        val high = window.maxOf { it.high ?: it.close ?: 0.0 }
        val low = window.minOf { it.low ?: it.close ?: 0.0 }
        val close = candle.close ?: 0.0
        // %K places the close within the window's high-low range: high 110, low 100, close 105
        // gives 50; a flat window also gives 50.
        if (high == low) 50.0 else 100.0 * ((close - low) / (high - low))
    }
    // Nulls become 0 for the 3-bar average, so entries before period+1 are masked; that is the
    // first index whose window holds only real %K values.
    val d = simpleMovingAverage(k.map { it ?: 0.0 }, 3).mapIndexed { index, value ->
        if (index < period + 1) null else value
    }
    return Stochastic(k, d)
}

internal fun supertrend(candles: List<CandleDto>, period: Int = 10, multiplier: Double = 3.0): List<Double?> {
    val atr = averageTrueRange(candles, period)
    val output = MutableList<Double?>(candles.size) { null }
    var upper: Double? = null
    var lower: Double? = null
    var trend = 1
    for (index in period - 1 until candles.size) {
        val averageRange = atr[index] ?: continue
        val high = candles[index].high ?: continue
        val low = candles[index].low ?: continue
        val close = candles[index].close ?: continue
        val median = (high + low) / 2.0
        val basicUpper = median + averageRange * multiplier
        val basicLower = median - averageRange * multiplier
        val previousClose = if (index > 0) candles[index - 1].close ?: close else close
        // The upper band may only move down unless the previous close broke above it, and the
        // lower band only moves up unless the previous close broke below it.
        upper = if (upper == null || basicUpper < upper || previousClose > upper) basicUpper else upper
        lower = if (lower == null || basicLower > lower || previousClose < lower) basicLower else lower
        // The trend starts as up and flips only when the close crosses the opposite band; bars
        // with a missing field are skipped, leaving null and the bands unchanged.
        trend = when {
            trend == -1 && close > upper -> 1
            trend == 1 && close < lower -> -1
            else -> trend
        }
        // Uptrend follows the lower band, downtrend the upper band
        output[index] = if (trend == 1) lower else upper
    }
    return output
}
