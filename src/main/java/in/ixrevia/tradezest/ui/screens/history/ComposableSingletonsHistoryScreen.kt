/*
 * Holds fixed text labels as RowScope composable lambdas, so they can fill a Row-based content
 * slot such as a button's; Retry and OK use the emerald accent, while Cancel uses the muted
 * colour.
 */
package `in`.ixrevia.tradezest.ui.screens.history

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import `in`.ixrevia.tradezest.ui.theme.TradeZestColors

object ComposableSingletonsHistoryScreen {
    /**
     * Each label lives in a val of one object, so every caller gets the same lambda instance
     * rather than a new one.
     */
    internal val retryLabel: @Composable RowScope.() -> Unit =
        @Composable {
            Text(text = "Retry", color = TradeZestColors.Emerald400)
        }

    internal val okLabel: @Composable RowScope.() -> Unit =
        @Composable {
            Text(text = "OK", color = TradeZestColors.Emerald400)
        }

    internal val cancelLabel: @Composable RowScope.() -> Unit =
        @Composable {
            Text(text = "Cancel", color = TradeZestColors.Muted)
        }
}
