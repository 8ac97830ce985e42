package `in`.ixrevia.tradezest.ui.screens.instrument

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import `in`.ixrevia.tradezest.ui.components.FlashingPrice
import `in`.ixrevia.tradezest.ui.components.formatChangeAndPercent
import `in`.ixrevia.tradezest.ui.components.formatOhlPrice
import `in`.ixrevia.tradezest.ui.components.formatPrice
import `in`.ixrevia.tradezest.ui.theme.TradeZestColors
import `in`.ixrevia.tradezest.ui.viewmodel.InstrumentViewModel

/** Snapshot of one instrument with back, chart, buy (B) and sell (S). */
@Composable
fun InstrumentDetailScreen(
    viewModel: InstrumentViewModel,
    onBack: () -> Unit,
    onOpenChart: () -> Unit,
    onBuy: () -> Unit,
    onSell: () -> Unit,
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    val quote = state.quote
    Column(Modifier.fillMaxSize().background(TradeZestColors.Canvas)) {
        Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = backArrowIcon)
            Text(
                quote?.displayName ?: quote?.name ?: quote?.symbol ?: "",
                Modifier.weight(1f),
                color = TradeZestColors.Text,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
            )
            OutlinedButton(onClick = onOpenChart, content = chartLabel)
        }
        when {
            quote == null && state.loading ->
                Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = TradeZestColors.Emerald400)
                }
            quote == null ->
                Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(state.error ?: "", color = TradeZestColors.Muted)
                        TextButton(onClick = { viewModel.refresh() }) { Text("Retry") }
                    }
                }
            else -> Column(Modifier.weight(1f).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(quote.symbol ?: "", color = TradeZestColors.Muted, fontSize = 13.sp)
                FlashingPrice(quote.ltp, formatPrice(quote.ltp), fontSize = 28.sp)
                Text(
                    formatChangeAndPercent(quote.change, quote.changePercent),
                    color = if ((quote.change ?: 0.0) < 0) TradeZestColors.Sell else TradeZestColors.GreenFlash,
                )
                Figure("Bid", formatPrice(quote.bid))
                Figure("Ask", formatPrice(quote.ask))
                Figure("Open", formatOhlPrice(quote.open))
                Figure("High", formatOhlPrice(quote.high))
                Figure("Low", formatOhlPrice(quote.low))
                Figure("Close", formatOhlPrice(quote.close))
                Figure("Lot size", quote.lotSize?.toString() ?: "—")
                Figure("Margin", quote.marginPercent?.let { "$it%" } ?: "—")
            }
        }
        Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Button(
                onClick = onBuy,
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.buttonColors(containerColor = TradeZestColors.Buy, contentColor = TradeZestColors.Text),
                content = buyLabel,
            )
            Button(
                onClick = onSell,
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.buttonColors(containerColor = TradeZestColors.Sell, contentColor = TradeZestColors.Text),
                content = sellLabel,
            )
        }
    }
}

@Composable
private fun Figure(label: String, value: String) {
    Row(Modifier.fillMaxWidth()) {
        Text(label, Modifier.weight(1f), color = TradeZestColors.Muted, fontSize = 14.sp)
        Text(value, color = TradeZestColors.Text, fontSize = 14.sp)
    }
}
