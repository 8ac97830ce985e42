/*
 * Holds the price-alert list and an in-progress alert draft: instrument, name, last price, typed
 * target and a saving flag.
 */
package `in`.ixrevia.tradezest.ui.viewmodel

import `in`.ixrevia.tradezest.data.api.PriceAlertDto

data class SignalUiState(
  val loading: Boolean = true,
  val error: String? = null,
  val items: List<PriceAlertDto> = emptyList(),
  val composingId: Long? = null,
  val composingName: String? = null,
  val composingLtp: Double? = null,
  val target: String = "",
  val saving: Boolean = false,
)
