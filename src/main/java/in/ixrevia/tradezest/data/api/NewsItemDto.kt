/*
 * One news entry parsed by Gson; JSON key image_url fills the optional imageUrl.
 */
package `in`.ixrevia.tradezest.data.api

import com.google.gson.annotations.SerializedName

data class NewsItemDto(
    val id: String,
    val title: String,
    val url: String,
    @SerializedName("image_url") val imageUrl: String? = null
)
