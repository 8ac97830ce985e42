/*
 * Holds the news screen's retry label as a single composable lambda built once.
 */
package `in`.ixrevia.tradezest.ui.screens.news

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import `in`.ixrevia.tradezest.ui.theme.TradeZestColors

/**
 * Its RowScope receiver limits its use to row-scoped content slots.
 */
internal object ComposableSingletonsNewsScreenKt {
    // Label of the news screen's retry button.
    val retryLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Retry", color = TradeZestColors.Emerald400)
    }
}
