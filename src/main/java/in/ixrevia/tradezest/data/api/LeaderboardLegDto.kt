/*
 * Holds one position in a leaderboard entry's legs list, read by Gson from snake_case keys.
 */
package `in`.ixrevia.tradezest.data.api

import com.google.gson.annotations.SerializedName

/**
 * Only token has no default; quantity and mtmMinor start at zero, while lotSize and quotationUnits
 * start at one.
 */
data class LeaderboardLegDto(
    val token: String,
    @SerializedName("exchange_segment") val exchangeSegment: String? = null,
    val quantity: Int = 0,
    @SerializedName("average_price_minor") val averagePriceMinor: Long = 0,
    @SerializedName("lot_size") val lotSize: Int = 1,
    @SerializedName("quotation_units") val quotationUnits: Int = 1,
    @SerializedName("mtm_minor") val mtmMinor: Long = 0,
)
