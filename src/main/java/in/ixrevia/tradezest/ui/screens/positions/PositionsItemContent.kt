/*
 * Renders the position card for one lazy list index and routes the card's actions to caller
 * callbacks. openId holds a single id, so expanding one card collapses the one opened before it.
 */
package `in`.ixrevia.tradezest.ui.screens.positions

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import `in`.ixrevia.tradezest.data.api.PositionDto

internal class PositionsItemContent(
    private val items: List<PositionDto>,
    private val onOpenTrade: (Long, String) -> Unit,
    private val onOpenChart: (Long) -> Unit,
    private val onOpenSignal: (Long) -> Unit,
    private val openId: MutableState<Long?>,
    private val confirmId: MutableState<Long?>
  ) {
  @Composable
  operator fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    val dto = items[index]
    val isOpen = openId.value == dto.id
    // Toggling clears openId if this card is open and otherwise selects it. Buy, sell, chart and
    // signal do nothing when instrumentId is null, while exit only stores the id in confirmId.
    PositionCard(
      dto = dto,
      isOpen = isOpen,
      onToggleOpen = { openId.value = if (openId.value == dto.id) null else dto.id },
      onBuy = { dto.instrumentId?.let { onOpenTrade(it, "buy") } },
      onSell = { dto.instrumentId?.let { onOpenTrade(it, "sell") } },
      onChart = { dto.instrumentId?.let { onOpenChart(it) } },
      onSignal = { dto.instrumentId?.let { onOpenSignal(it) } },
      onExit = { confirmId.value = dto.id })
  }
}
