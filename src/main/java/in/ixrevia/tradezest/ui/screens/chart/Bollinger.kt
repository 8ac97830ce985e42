/*
 * Groups upper, middle and lower band series whose entries may be null.
 */
package `in`.ixrevia.tradezest.ui.screens.chart

data class Bollinger(val upper: List<Double?>, val middle: List<Double?>, val lower: List<Double?>)
