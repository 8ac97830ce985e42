/*
 * Body for placing an order: orderType defaults to market, and price stays null unless given.
 */
package `in`.ixrevia.tradezest.data.api

import com.google.gson.annotations.SerializedName

data class PlaceOrderRequest(
    @SerializedName("instrument_id") val instrumentId: Long,
    val side: String,
    val quantity: Int,
    @SerializedName("order_type") val orderType: String = "market",
    val price: Double? = null
)
