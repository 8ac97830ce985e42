/*
 * Holds one position as Gson maps it from JSON, with SerializedName linking snake_case keys such
 * as avg_price to camelCase properties.
 */
package `in`.ixrevia.tradezest.data.api

import com.google.gson.annotations.SerializedName

/**
 * Only id is non-nullable; quantity and the price and pnl values are Double, while unitQuantity,
 * lotSize and quotationUnits are Int.
 */
data class PositionDto(
    val id: Long,
    @SerializedName("instrument_id") val instrumentId: Long? = null,
    @SerializedName("display_name") val displayName: String? = null,
    val side: String? = null,
    val quantity: Double? = null,
    @SerializedName("avg_price") val avgPrice: Double? = null,
    val ltp: Double? = null,
    val pnl: Double? = null,
    @SerializedName("pnl_percent") val pnlPercent: Double? = null,
    @SerializedName("unit_quantity") val unitQuantity: Int? = null,
    @SerializedName("lot_size") val lotSize: Int? = null,
    @SerializedName("quotation_units") val quotationUnits: Int? = null
)
