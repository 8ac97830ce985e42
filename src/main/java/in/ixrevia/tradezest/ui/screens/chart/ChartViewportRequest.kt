package `in`.ixrevia.tradezest.ui.screens.chart

/** Describes a requested change of the chart viewport: a zoom factor, a day range or a fit. */
data class ChartViewportRequest(
    val nonce: Int = 0,
    val zoomFactor: Float? = null,
    val rangeDays: Int? = null,
    val fit: Boolean = false,
)
