/*
 * Holds one closed trade from the trade history endpoint, as read by Gson.
 */
package `in`.ixrevia.tradezest.data.api

import com.google.gson.annotations.SerializedName

/**
 * Only id is required; every other field defaults to null when the key is absent.
 */
data class TradeHistoryDto(
    val id: Long,
    @SerializedName("display_name") val displayName: String? = null,
    val side: String? = null,
    val quantity: Double? = null,
    val price: Double? = null,
    val pnl: Double? = null,
    @SerializedName("closed_at") val closedAt: String? = null
)
