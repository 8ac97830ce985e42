/*
 * Request body that Gson writes as an "ordered_ids" array, keeping the list's order.
 */
package `in`.ixrevia.tradezest.data.api

import com.google.gson.annotations.SerializedName

data class WatchlistReorderRequest(
    @SerializedName("ordered_ids") val orderedIds: List<Long>,
)
