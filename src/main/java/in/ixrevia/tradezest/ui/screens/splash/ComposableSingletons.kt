package `in`.ixrevia.tradezest.ui.screens.splash

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import `in`.ixrevia.tradezest.ui.theme.TradeZestColors

// Label content of the splash "Skip" text button.
internal val skipLabel: @Composable RowScope.() -> Unit = {
    Text("Skip", color = TradeZestColors.Muted, fontWeight = FontWeight.SemiBold)
}
