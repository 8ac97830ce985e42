package `in`.ixrevia.tradezest.ui.screens.chart

import androidx.compose.ui.graphics.Color

// ── Indicator state ──────────────────────────────────────────────────────────

data class ChartIndicator(val id: String, val label: String, val color: Color)
