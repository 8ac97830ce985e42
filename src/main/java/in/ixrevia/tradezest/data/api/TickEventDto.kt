package `in`.ixrevia.tradezest.data.api

import com.google.gson.annotations.SerializedName

/**
 * One price tick event for an instrument.
 */
data class TickEventDto(
    @SerializedName("instrument_id") val instrumentId: Long? = null,
    val token: String? = null,
    @SerializedName("exchange_segment") val exchangeSegment: String? = null,
    val ltp: Double? = null,
    val bid: Double? = null,
    val ask: Double? = null,
    // Intraday OHLC
    val open: Double? = null,
    val high: Double? = null,
    val low: Double? = null,
    val close: Double? = null,
    val change: Double? = null,
    @SerializedName("change_percent") val changePercent: Double? = null
)
