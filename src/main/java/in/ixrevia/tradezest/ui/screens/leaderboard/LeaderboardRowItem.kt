/*
 * Builds a lazy-list item lambda that renders the entry at each index as a LeaderboardRow.
 */
package `in`.ixrevia.tradezest.ui.screens.leaderboard

import androidx.compose.runtime.Composable
import `in`.ixrevia.tradezest.data.api.LeaderboardEntryDto

fun leaderboardRowItem(
    items: List<LeaderboardEntryDto>,
): @Composable androidx.compose.foundation.lazy.LazyItemScope.(Int) -> Unit = { index ->
    val dto = items[index]
    LeaderboardRow(dto)
}
