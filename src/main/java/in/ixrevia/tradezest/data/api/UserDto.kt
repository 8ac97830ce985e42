/*
 * Holds a user's account and balance figures as Gson reads them from JSON. Snake_case keys bind
 * through SerializedName, and the other fields bind by property name.
 */
package `in`.ixrevia.tradezest.data.api

import com.google.gson.annotations.SerializedName

/**
 * Only id is non-null. Every other field may be null, so callers must handle values the payload
 * leaves out.
 */
data class UserDto(
    val id: Long,
    val name: String? = null,
    val username: String? = null,
    val email: String? = null,
    @SerializedName("email_verified")       val emailVerified: Boolean? = null,
    @SerializedName("must_change_password") val mustChangePassword: Boolean? = null,
    val balance: Double? = null,
    @SerializedName("available_balance")    val availableBalance: Double? = null,
    val equity: Double? = null,
    val mtm: Double? = null,
    val credit: Double? = null,
    @SerializedName("weekly_pnl")           val weeklyPnl: Double? = null,
    @SerializedName("freeze_weekly_pnl")   val freezeWeeklyPnl: Boolean? = null,
    val margin: Double? = null,
    @SerializedName("free_margin")          val freeMargin: Double? = null,
)
