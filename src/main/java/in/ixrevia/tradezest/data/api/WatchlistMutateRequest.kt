/*
 * Request body that Gson writes as an "instrument_id" key for one instrument.
 */
package `in`.ixrevia.tradezest.data.api

import com.google.gson.annotations.SerializedName

data class WatchlistMutateRequest(
    @SerializedName("instrument_id") val instrumentId: Long,
)
