/*
 * Defines composable content lambdas once as top-level values, so every use passes the same
 * instance; the RowScope receiver on the labels matches slot parameters typed as row content.
 */
package `in`.ixrevia.tradezest.ui.screens.instrument

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import `in`.ixrevia.tradezest.ui.theme.TradeZestColors

// Cached composable slots
internal val backArrowIcon: @Composable () -> Unit = @Composable {
    // The "Back" string is the content description read by accessibility services, not visible
    // text.
    Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = TradeZestColors.Text)
}

/**
 * No colour is given, so the letter takes the content colour from its enclosing container.
 */
internal val buyLabel: @Composable RowScope.() -> Unit = @Composable {
    Text("B", fontSize = 16.sp, fontWeight = FontWeight.Bold)
}

internal val sellLabel: @Composable RowScope.() -> Unit = @Composable {
    Text("S", fontSize = 16.sp, fontWeight = FontWeight.Bold)
}

internal val chartLabel: @Composable RowScope.() -> Unit = @Composable {
    Text("Chart", color = TradeZestColors.Text)
}
