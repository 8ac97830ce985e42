/*
 * Carries one market quote decoded from JSON by Gson, with prices held as nullable Doubles and
 * snake_case keys bound through SerializedName. Every field except id is nullable, so callers must
 * handle any value being absent.
 */
package `in`.ixrevia.tradezest.data.api

import com.google.gson.annotations.SerializedName

/**
 * There is no no-argument constructor here, so Gson builds the object without calling the Kotlin
 * constructor; an absent key leaves its field at the JVM zero value, and a missing id reads as 0.
 */
data class QuoteDto(
    val id: Long,
    val token: String? = null,
    @SerializedName("exchange_segment") val exchangeSegment: String? = null,
    @SerializedName("display_name") val displayName: String? = null,
    val symbol: String? = null,
    val name: String? = null,
    val ltp: Double? = null,
    val bid: Double? = null,
    val ask: Double? = null,
    val open: Double? = null,
    val high: Double? = null,
    val low: Double? = null,
    val close: Double? = null,
    val change: Double? = null,
    @SerializedName("change_percent") val changePercent: Double? = null,
    @SerializedName("is_stale") val isStale: Boolean? = null,
    @SerializedName("product_label") val productLabel: String? = null,
    @SerializedName("logo_url") val logoUrl: String? = null,
    @SerializedName("lot_size") val lotSize: Int? = null,
    @SerializedName("quotation_units") val quotationUnits: Int? = null,
    @SerializedName("margin_percent") val marginPercent: Double? = null,
    @SerializedName("listing_kind") val listingKind: String? = null,
    @SerializedName("has_option_chain") val hasOptionChain: Boolean? = null,
    @SerializedName("instrument_type") val instrumentType: String? = null,
)
