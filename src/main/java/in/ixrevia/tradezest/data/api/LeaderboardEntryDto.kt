/*
 * Holds one leaderboard row, which Gson fills from JSON whose snake_case keys are mapped by
 * SerializedName.
 */
package `in`.ixrevia.tradezest.data.api

import com.google.gson.annotations.SerializedName

/**
 * Only rank is required; every other field is nullable or defaulted, and the three rank-movement
 * fields fall back to zero or false when left out of the constructor.
 */
data class LeaderboardEntryDto(
    val rank: Int,
    @SerializedName("user_id") val userId: Long? = null,
    val name: String? = null,
    val username: String? = null,
    val pnl: Double? = null,
    @SerializedName("pnl_percent") val pnlPercent: Double? = null,
    @SerializedName("prize_label") val prizeLabel: String? = null,
    @SerializedName("is_viewer") val isViewer: Boolean? = null,
    @SerializedName("balance_minor") val balanceMinor: Long? = null,
    val frozen: Boolean? = null,
    val legs: List<LeaderboardLegDto>? = null,
    @SerializedName("rank_move") val rankMove: Int = 0,
    @SerializedName("rank_delta") val rankDelta: Int = 0,
    @SerializedName("rank_moved") val rankMoved: Boolean = false,
)
