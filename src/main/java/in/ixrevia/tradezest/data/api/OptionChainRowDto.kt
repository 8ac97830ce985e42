/*
 * One strike row; Gson maps strike_label and is_atm, and either the ce or pe leg may be null.
 */
package `in`.ixrevia.tradezest.data.api

import com.google.gson.annotations.SerializedName

data class OptionChainRowDto(
    val strike: Double? = null,
    @SerializedName("strike_label") val strikeLabel: String? = null,
    @SerializedName("is_atm") val isAtm: Boolean? = null,
    val ce: OptionChainLegDto? = null,
    val pe: OptionChainLegDto? = null
)
