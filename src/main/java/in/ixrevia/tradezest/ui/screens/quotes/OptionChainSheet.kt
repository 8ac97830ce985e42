package `in`.ixrevia.tradezest.ui.screens.quotes

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import `in`.ixrevia.tradezest.data.api.OptionChainRowDto
import `in`.ixrevia.tradezest.ui.components.formatPrice
import `in`.ixrevia.tradezest.ui.theme.TradeZestColors
import `in`.ixrevia.tradezest.ui.theme.TradeZestShapes
import `in`.ixrevia.tradezest.ui.viewmodel.QuotesViewModel

/**
 * Bottom sheet with the option chain of one instrument: expiry choice, then one line per strike with
 * its CE and PE legs, the ATM strike marked. Dismissing clears the chain in the view model.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OptionChainSheet(instrumentId: Long, viewModel: QuotesViewModel, onDismiss: () -> Unit) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    val chain = state.optionChain
    LaunchedEffect(instrumentId) { viewModel.loadOptionChain(instrumentId) }

    ModalBottomSheet(
        onDismissRequest = {
            viewModel.clearOptionChain()
            onDismiss()
        },
        containerColor = TradeZestColors.Surface,
    ) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 16.dp)) {
            Text(
                "Option chain · ${chain?.displayName ?: chain?.underlying ?: ""}",
                color = TradeZestColors.Text,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
            chain?.spot?.let { Text("Spot ${formatPrice(it)}", color = TradeZestColors.Muted, fontSize = 12.sp) }
            Row(
                Modifier.horizontalScroll(rememberScrollState()).padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                chain?.expiries.orEmpty().forEach { expiry ->
                    val current = expiry == chain?.expiry
                    Text(
                        expiry,
                        Modifier
                            .background(if (current) TradeZestColors.NavActiveSoft else TradeZestColors.Canvas, TradeZestShapes.Pill)
                            .clickable { viewModel.loadOptionChain(instrumentId, expiry) }
                            .padding(horizontal = 10.dp, vertical = 4.dp),
                        color = if (current) TradeZestColors.Emerald400 else TradeZestColors.Muted,
                        fontSize = 12.sp,
                    )
                }
            }
            when {
                state.optionChainLoading && chain == null ->
                    Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = TradeZestColors.Emerald400)
                    }
                state.optionChainError != null && chain == null ->
                    Text(state.optionChainError ?: "", color = TradeZestColors.ErrorText, modifier = Modifier.padding(vertical = 16.dp))
                else -> {
                    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                        ChainCell("CE", TradeZestColors.Muted)
                        ChainCell("Strike", TradeZestColors.Muted)
                        ChainCell("PE", TradeZestColors.Muted)
                    }
                    LazyColumn(Modifier.heightIn(max = 420.dp)) {
                        items(chain?.rows.orEmpty()) { row -> ChainRow(row) }
                    }
                }
            }
        }
    }
}

@Composable
private fun ChainRow(row: OptionChainRowDto) {
    val atm = row.isAtm == true
    Row(
        Modifier
            .fillMaxWidth()
            .background(if (atm) TradeZestColors.NavActiveSoft else TradeZestColors.Surface)
            .padding(vertical = 6.dp),
    ) {
        ChainCell(formatPrice(row.ce?.ltp), TradeZestColors.Buy)
        ChainCell(
            (row.strikeLabel ?: row.strike?.toString() ?: "—") + if (atm) " ATM" else "",
            if (atm) TradeZestColors.Emerald400 else TradeZestColors.Text,
        )
        ChainCell(formatPrice(row.pe?.ltp), TradeZestColors.Sell)
    }
}

@Composable
private fun androidx.compose.foundation.layout.RowScope.ChainCell(text: String, color: androidx.compose.ui.graphics.Color) {
    Text(text, Modifier.weight(1f), color = color, fontSize = 13.sp, textAlign = TextAlign.Center)
}
