package `in`.ixrevia.tradezest.ui.screens.chart

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import `in`.ixrevia.tradezest.data.local.ChartPreferences
import `in`.ixrevia.tradezest.ui.components.FlashingPrice
import `in`.ixrevia.tradezest.ui.components.formatChangeAndPercent
import `in`.ixrevia.tradezest.ui.components.formatPrice
import `in`.ixrevia.tradezest.ui.theme.TradeZestColors
import `in`.ixrevia.tradezest.ui.theme.TradeZestShapes
import `in`.ixrevia.tradezest.ui.viewmodel.ChartViewModel

/** The intervals the chart offers, in the order shown. */
internal val chartIntervals = listOf("1m", "5m", "15m", "1h", "1d")

/** The saved chart interval, or 15m when none (or one no longer offered) was saved. */
fun Context.savedChartInterval(): String = ChartPreferences(this).interval(chartIntervals, "15m")

/**
 * Candle chart of one instrument: quote header, refresh, interval, line / candle, zoom, range and
 * fit, indicators, the chart itself and buy / sell. Interval, indicators and the line / candle
 * choice are saved in ChartPreferences; the quote is polled every second while the screen is shown.
 */
@Composable
fun ChartScreen(viewModel: ChartViewModel, onBack: () -> Unit, onBuy: () -> Unit, onSell: () -> Unit) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val prefs = remember(context) { ChartPreferences(context) }
    var indicators by remember {
        mutableStateOf(prefs.indicators(chartIndicatorOptions.map { it.id }, defaultChartIndicators))
    }
    val lineChart = remember { mutableStateOf(prefs.lineChart()) }
    var viewportRequest by remember { mutableStateOf(ChartViewportRequest()) }
    val quote = state.quote

    // Leaving the screen cancels the loop.
    LaunchedEffect(viewModel) { pollQuotes(viewModel) }

    fun request(zoomFactor: Float? = null, rangeDays: Int? = null, fit: Boolean = false) {
        viewportRequest = ChartViewportRequest(viewportRequest.nonce + 1, zoomFactor, rangeDays, fit)
    }

    Column(Modifier.fillMaxSize().background(TradeZestColors.Canvas)) {
        Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = TradeZestColors.Text)
            }
            Column(Modifier.weight(1f)) {
                Text(
                    quote?.displayName ?: quote?.name ?: quote?.symbol ?: "",
                    color = TradeZestColors.Text,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                )
                Text(
                    formatChangeAndPercent(quote?.change, quote?.changePercent),
                    color = if ((quote?.change ?: 0.0) < 0) TradeZestColors.Sell else TradeZestColors.GreenFlash,
                    fontSize = 12.sp,
                )
            }
            FlashingPrice(quote?.ltp, formatPrice(quote?.ltp), fontSize = 18.sp)
            IconButton(
                onClick = { refreshFromViewModel(viewModel) },
                modifier = Modifier.semantics { contentDescription = "Refresh" },
            ) { ChartRefreshLabel(TradeZestColors.Emerald400) }
        }
        Row(
            Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            chartIntervals.forEach { interval ->
                Chip(interval, interval == state.interval, TradeZestColors.Emerald400) {
                    viewModel.setInterval(interval)
                    prefs.saveInterval(interval)
                }
            }
            IconButton(
                onClick = {
                    lineChart.value = !lineChart.value
                    prefs.saveLineChart(lineChart.value)
                },
                modifier = Modifier.semantics { contentDescription = if (lineChart.value) "Line" else "Candles" },
            ) { ChartGlyphContent(TradeZestColors.Emerald400, lineChart) }
            Chip("−", false, TradeZestColors.Text) { request(zoomFactor = 2f) }
            Chip("+", false, TradeZestColors.Text) { request(zoomFactor = 0.5f) }
            Chip("1D", false, TradeZestColors.Text) { request(rangeDays = 1) }
            Chip("5D", false, TradeZestColors.Text) { request(rangeDays = 5) }
            Chip("1M", false, TradeZestColors.Text) { request(rangeDays = 30) }
            Chip("Fit", false, TradeZestColors.Text) { request(fit = true) }
        }
        Row(
            Modifier.horizontalScroll(rememberScrollState()).padding(8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            chartIndicatorOptions.forEach { option ->
                Chip(option.label, option.id in indicators, option.color) {
                    indicators = if (option.id in indicators) indicators - option.id else indicators + option.id
                    prefs.saveIndicators(indicators)
                }
            }
        }
        state.error?.let { Text(it, Modifier.padding(horizontal = 12.dp), color = TradeZestColors.ErrorText, fontSize = 12.sp) }
        Box(Modifier.weight(1f).fillMaxWidth()) {
            if (state.loading && state.candles.isEmpty()) {
                CircularProgressIndicator(Modifier.align(Alignment.Center), color = TradeZestColors.Emerald400)
            } else {
                InteractiveCandlestickChart(
                    candles = state.candles,
                    modifier = Modifier.fillMaxSize(),
                    interval = state.interval,
                    viewportRequest = viewportRequest,
                    indicators = indicators,
                    lineChart = lineChart.value,
                    liveLastPrice = quote?.ltp,
                )
            }
        }
        Row(Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Button(
                onClick = onBuy,
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.buttonColors(containerColor = TradeZestColors.Buy, contentColor = TradeZestColors.Text),
            ) { Text("Buy", fontWeight = FontWeight.Bold) }
            Button(
                onClick = onSell,
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.buttonColors(containerColor = TradeZestColors.Sell, contentColor = TradeZestColors.Text),
            ) { Text("Sell", fontWeight = FontWeight.Bold) }
        }
    }
}

/** A pill-shaped choice; the selected one is tinted with color. */
@Composable
private fun Chip(label: String, selected: Boolean, color: Color, onClick: () -> Unit) {
    Text(
        label,
        Modifier
            .background(if (selected) color.copy(alpha = 0.2f) else TradeZestColors.Surface, TradeZestShapes.Pill)
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 5.dp),
        color = if (selected) color else TradeZestColors.Muted,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
    )
}
