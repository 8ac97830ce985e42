/*
 * One ce or pe side of a chain row; every field may be null.
 */
package `in`.ixrevia.tradezest.data.api

data class OptionChainLegDto(
    val token: String? = null,
    val symbol: String? = null,
    val ltp: Double? = null,
    val bid: Double? = null,
    val ask: Double? = null,
    val oi: Int? = null
)
