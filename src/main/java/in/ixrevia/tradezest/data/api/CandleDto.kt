/*
 * One OHLCV price candle; every field is nullable and defaults to null.
 */
package `in`.ixrevia.tradezest.data.api

data class CandleDto(
    val time: Long? = null,
    val open: Double? = null,
    val high: Double? = null,
    val low: Double? = null,
    val close: Double? = null,
    val volume: Double? = null,
)
