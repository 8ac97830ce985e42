package `in`.ixrevia.tradezest.ui.screens.quotes

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import `in`.ixrevia.tradezest.data.api.QuoteDto
import `in`.ixrevia.tradezest.ui.components.FlashingPrice
import `in`.ixrevia.tradezest.ui.components.formatChangeAndPercent
import `in`.ixrevia.tradezest.ui.components.formatPrice
import `in`.ixrevia.tradezest.ui.theme.TradeZestColors
import `in`.ixrevia.tradezest.ui.theme.TradeZestShapes

/**
 * One quote row: name, symbol, last price, change and bid / ask. Each action button shows only
 * when its callback is not null; in edit mode the row shows its selection mark, and move up / down
 * when those callbacks are given.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun MarketPulseRow(
    dto: QuoteDto,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    onChart: (() -> Unit)?,
    onBuy: (() -> Unit)?,
    onSell: (() -> Unit)?,
    onSignal: (() -> Unit)?,
    onOptionChain: (() -> Unit)?,
    onDelete: (() -> Unit)?,
    onMoveUp: (() -> Unit)?,
    onMoveDown: (() -> Unit)?,
    selected: Boolean,
    inEditMode: Boolean,
    canReorder: Boolean,
) {
    val changeColor = if ((dto.change ?: 0.0) < 0) TradeZestColors.Sell else TradeZestColors.GreenFlash
    Column(
        Modifier
            .fillMaxWidth()
            .background(TradeZestColors.Surface, TradeZestShapes.Card)
            .border(1.dp, if (selected) TradeZestColors.Emerald400 else TradeZestColors.Border, TradeZestShapes.Card)
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (inEditMode) {
                Checkbox(
                    checked = selected,
                    onCheckedChange = { onClick() },
                    colors = CheckboxDefaults.colors(checkedColor = TradeZestColors.Emerald400),
                )
            }
            Column(Modifier.weight(1f)) {
                Text(
                    dto.displayName ?: dto.name ?: dto.symbol ?: "—",
                    color = TradeZestColors.Text,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(dto.symbol ?: "", color = TradeZestColors.Muted, fontSize = 12.sp, maxLines = 1)
            }
            Column(horizontalAlignment = Alignment.End) {
                FlashingPrice(dto.ltp, formatPrice(dto.ltp), fontSize = 16.sp)
                Text(formatChangeAndPercent(dto.change, dto.changePercent), color = changeColor, fontSize = 12.sp)
            }
            if (inEditMode && canReorder) {
                if (onMoveUp != null) {
                    IconButton(onClick = onMoveUp) {
                        Icon(Icons.Filled.KeyboardArrowUp, "Move up", tint = TradeZestColors.Text)
                    }
                }
                if (onMoveDown != null) {
                    IconButton(onClick = onMoveDown) {
                        Icon(Icons.Filled.KeyboardArrowDown, "Move down", tint = TradeZestColors.Text)
                    }
                }
            }
        }
        Row(Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Bid ${formatPrice(dto.bid)}", color = TradeZestColors.Ohl, fontSize = 12.sp)
            Text("Ask ${formatPrice(dto.ask)}", color = TradeZestColors.Ohl, fontSize = 12.sp)
        }
        if (listOf(onChart, onBuy, onSell, onSignal, onOptionChain, onDelete).any { it != null }) {
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                RowAction("Chart", TradeZestColors.Emerald400, onChart)
                RowAction("Buy", TradeZestColors.Buy, onBuy)
                RowAction("Sell", TradeZestColors.Sell, onSell)
                RowAction("Signal", TradeZestColors.SignalGold, onSignal)
                RowAction("Options", TradeZestColors.TextSecondary, onOptionChain)
                RowAction("Delete", TradeZestColors.Muted, onDelete)
            }
        }
    }
}

/** A small text button, left out when its callback is null. */
@Composable
private fun RowAction(label: String, color: Color, onClick: (() -> Unit)?) {
    if (onClick == null) return
    TextButton(onClick = onClick) { Text(label, color = color, fontSize = 12.sp, fontWeight = FontWeight.SemiBold) }
}
