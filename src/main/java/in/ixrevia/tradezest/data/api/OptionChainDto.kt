/*
 * Option chain response for Gson: underlying, chosen expiry, all expiries, strike rows and spot;
 * every field may be null.
 */
package `in`.ixrevia.tradezest.data.api

import com.google.gson.annotations.SerializedName

data class OptionChainDto(
    val underlying: String? = null,
    @SerializedName("display_name") val displayName: String? = null,
    val expiry: String? = null,
    val expiries: List<String>? = null,
    val rows: List<OptionChainRowDto>? = null,
    val spot: Double? = null
)
