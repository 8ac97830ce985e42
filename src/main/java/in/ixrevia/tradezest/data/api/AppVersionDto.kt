package `in`.ixrevia.tradezest.data.api

import com.google.gson.annotations.SerializedName

/** Latest released app version, for the self-update flow. */
data class AppVersionDto(
    @SerializedName("version_code") val versionCode: Int = 0,
    @SerializedName("version_name") val versionName: String? = null,
    @SerializedName("download_url") val downloadUrl: String? = null,
    val message: String? = null,
)
