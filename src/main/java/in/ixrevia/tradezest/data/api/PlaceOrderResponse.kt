/*
 * Reply to order placement; every field is nullable, so any may be absent.
 */
package `in`.ixrevia.tradezest.data.api

data class PlaceOrderResponse(
    val id: Long? = null,
    val status: String? = null,
    val message: String? = null
)
