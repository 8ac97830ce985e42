/*
 * Declares a three-valued enum: None, Up and Down.
 */
package `in`.ixrevia.tradezest.ui.components

enum class PriceFlash { None, Up, Down }
