/*
 * One selectable order type with id, label, color and nullable side.
 */
package `in`.ixrevia.tradezest.ui.screens.trade

import androidx.compose.ui.graphics.Color

internal data class OrderTypeOption(
    val id: String,
    val label: String,
    val color: Color,
    val side: String?,
)
