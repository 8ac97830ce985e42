/*
 * Holds the %K and %D series of a stochastic oscillator; entries may be null.
 */
package `in`.ixrevia.tradezest.ui.screens.chart

data class Stochastic(val percentK: List<Double?>, val percentD: List<Double?>)
