/*
 * Holds one past order as Gson maps it to and from JSON, with SerializedName linking snake_case
 * keys to camelCase properties.
 */
package `in`.ixrevia.tradezest.data.api

import com.google.gson.annotations.SerializedName

/**
 * Every field except id is nullable, so absent keys come through as null.
 */
data class OrderHistoryDto(
    val id: Long,
    @SerializedName("display_name") val displayName: String? = null,
    val side: String? = null,
    val status: String? = null,
    val lots: Int? = null,
    val quantity: Double? = null,
    val price: Double? = null,
    @SerializedName("order_type") val orderType: String? = null,
    @SerializedName("created_at") val createdAt: String? = null
)
