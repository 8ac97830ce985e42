package `in`.ixrevia.tradezest.data.api

import com.google.gson.annotations.SerializedName

/** Asks the backend to sign a private-channel subscription. */
data class BroadcastAuthRequest(
    @SerializedName("socket_id") val socketId: String,
    @SerializedName("channel_name") val channelName: String,
)
