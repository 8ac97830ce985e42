/*
 * Request body carrying an instrument id, target prices and an optional note.
 */
package `in`.ixrevia.tradezest.data.api

import com.google.gson.annotations.SerializedName

data class CreatePriceAlertRequest(
    @SerializedName("instrument_id") val instrumentId: Long,
    val targets: List<Double>,
    val note: String? = null,
)
