/*
 * Holds leaderboard composable content as top-level values so the same lambda instances are
 * reused: a retry label for row-content slots and the column header row for a lazy list item.
 * LeaderboardHeader exposes the header as an extension on LazyItemScope, so it can only be called
 * inside a lazy list item's content.
 */
package `in`.ixrevia.tradezest.ui.screens.leaderboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import `in`.ixrevia.tradezest.ui.theme.TradeZestColors

// Cached composable slots for Leaderboard screen
internal val retryLabel: @Composable RowScope.() -> Unit = @Composable {
    // The explicit colour overrides whatever content colour the enclosing slot supplies.
    Text("Retry", color = TradeZestColors.Emerald400)
}

internal val headerRow: @Composable LazyItemScope.() -> Unit = @Composable {
    // The fixed sizes of RANK (36dp) and PRIZE (44dp) and the end padding on P&L set where each
    // column sits across the row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Text(
            text = "RANK",
            color = TradeZestColors.MutedDim,
            fontWeight = FontWeight.SemiBold,
            fontSize = 10.sp,
            modifier = Modifier.size(36.dp, 14.dp)
        )
        // weight(1f) gives USER ID all the width left after the unweighted cells are measured,
        // which pushes P&L and PRIZE to the right edge.
        Text(
            text = "USER ID",
            color = TradeZestColors.MutedDim,
            fontWeight = FontWeight.SemiBold,
            fontSize = 10.sp,
            modifier = Modifier.weight(1f)
        )
        // P&L takes only its text width; the 8dp end padding keeps a gap before the PRIZE cell.
        Text(
            text = "P&L",
            color = TradeZestColors.MutedDim,
            fontWeight = FontWeight.SemiBold,
            fontSize = 10.sp,
            textAlign = androidx.compose.ui.text.style.TextAlign.End,
            modifier = Modifier.padding(end = 8.dp)
        )
        // The 44dp by 14dp box fixes the PRIZE column width, and centred alignment places the
        // heading within it.
        Text(
            text = "PRIZE",
            color = TradeZestColors.MutedDim,
            fontWeight = FontWeight.SemiBold,
            fontSize = 10.sp,
            textAlign = androidx.compose.ui.text.style.TextAlign.Center,
            modifier = Modifier.size(44.dp, 14.dp)
        )
    }
}

/** The column header above the ranked rows. */
@Composable
internal fun LazyItemScope.LeaderboardHeader() = headerRow()
