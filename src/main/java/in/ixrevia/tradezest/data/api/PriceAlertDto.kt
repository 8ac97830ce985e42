/*
 * Holds one price alert read from JSON by Gson; each SerializedName annotation binds a snake_case
 * key to its camelCase property.
 */
package `in`.ixrevia.tradezest.data.api

import com.google.gson.annotations.SerializedName

data class PriceAlertDto(
    val id: Long,
    @SerializedName("instrument_id") val instrumentId: Long? = null,
    @SerializedName("display_name") val displayName: String? = null,
    val direction: String? = null,
    @SerializedName("target_price_minor") val targetPriceMinor: Long? = null,
    val note: String? = null,
)
