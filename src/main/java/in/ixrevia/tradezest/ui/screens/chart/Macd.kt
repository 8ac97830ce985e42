/*
 * Holds the MACD line, signal line and histogram series; any entry may be null.
 */
package `in`.ixrevia.tradezest.ui.screens.chart

data class Macd(
    val macd: List<Double?>,
    val signal: List<Double?>,
    val histogram: List<Double?>
)
