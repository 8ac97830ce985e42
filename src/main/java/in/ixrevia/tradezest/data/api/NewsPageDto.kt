/*
 * One page of news for Gson: item list, next_offset and has_more, each null when absent.
 */
package `in`.ixrevia.tradezest.data.api

import com.google.gson.annotations.SerializedName

data class NewsPageDto(
    val data: List<NewsItemDto>? = null,
    @SerializedName("next_offset") val nextOffset: Int? = null,
    @SerializedName("has_more") val hasMore: Boolean? = null
)
