/*
 * Shows the trading leaderboard: the screen polls the view model for a fresh ranking once a second
 * while visible, then picks a spinner, error-with-retry, empty message or the ranked list from the
 * current state. Each list row is keyed by user, so when a user's rank changes between polls the
 * same row instance gets the new data. It then starts a vertical slide back from its old position
 * and a blinking arrow. A floating round button in the bottom-end corner opens an external chat
 * page with an ACTION_VIEW intent.
 */
package `in`.ixrevia.tradezest.ui.screens.leaderboard

import android.content.Intent
import android.net.Uri
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import `in`.ixrevia.tradezest.data.api.LeaderboardEntryDto
import `in`.ixrevia.tradezest.ui.components.formatWholeSigned
import `in`.ixrevia.tradezest.ui.theme.TradeZestColors
import `in`.ixrevia.tradezest.ui.viewmodel.LeaderboardViewModel
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.delay

/**
 * Delay between polls, in milliseconds; the actual period is this plus however long refresh takes,
 * since the two run one after another.
 */
private const val LEADERBOARD_POLL_MS = 1000L
/**
 * Curve with both control points at y = 1, so the slide covers most of its distance early and
 * eases slowly into place.
 */
private val RowSlideEasing = CubicBezierEasing(0.22f, 1f, 0.36f, 1f)

@Composable
fun LeaderboardScreen(viewModel: LeaderboardViewModel) {
    // Collection pauses below STARTED, matching the polling loop, so state updates and refreshes
    // stop together.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val lifecycleOwner = LocalLifecycleOwner.current
    val context = LocalContext.current

    // Refresh on entry and poll every LEADERBOARD_POLL_MS while the screen is
    // at least STARTED; a failed refresh doesn't stop the loop.
    LaunchedEffect(viewModel, lifecycleOwner) {
        // repeatOnLifecycle cancels this block when the screen drops below STARTED and relaunches
        // it on return, so polling restarts from a fresh refresh.
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            while (true) {
                // Any refresh error is swallowed except cancellation, which is rethrown so leaving
                // the screen still stops the loop instead of polling forever.
                runCatching { viewModel.refresh() }
                    .onFailure { e -> if (e is CancellationException) throw e }
                delay(LEADERBOARD_POLL_MS)
                // Exits the loop early if the lifecycle fell below STARTED during the delay;
                // repeatOnLifecycle will start a new loop on the next STARTED.
                if (!lifecycleOwner.lifecycle.currentState
                        .isAtLeast(Lifecycle.State.STARTED)
                ) break
            }
        }
    }

    Box(Modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Order matters: loading and error screens appear only when there are no items, so
            // during a later refresh or failed poll the previous list stays on screen.
            when {
                state.loading && state.items.isEmpty() ->
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = TradeZestColors.Emerald400)
                    }
                state.error != null && state.items.isEmpty() ->
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            // The fallback empty string is never reached here, because this branch
                            // requires a non-null error.
                            Text(state.error ?: "", color = TradeZestColors.Muted)
                            TextButton(onClick = { viewModel.refresh() }) { Text("Retry") }
                        }
                    }
                state.items.isEmpty() ->
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text("No client accounts yet.", color = TradeZestColors.Muted, fontSize = 14.sp)
                    }
                else ->
                    LazyColumn(contentPadding = PaddingValues(horizontal = 8.dp, vertical = 8.dp)) {
                        item {
                            LeaderboardHeader()
                        }
                        // Keys must be distinct across rows; rows without a userId are keyed by
                        // rank instead. Keying by user keeps a row's remembered animation state
                        // attached to that user when their position changes.
                        items(state.items, key = { it.userId ?: it.rank.toLong() }) { row ->
                            LeaderboardRow(row)
                        }
                    }
            }
        }

        // Fixed 60 dp circle drawn on top of the list in the same Box, so it overlays the last
        // rows rather than shifting them.
        Box(
            Modifier
                .align(Alignment.BottomEnd)
                .padding(end = 14.dp, bottom = 14.dp)
                .size(60.dp)
                .clip(CircleShape)
                .background(Color(0xFF1E293B))
                .border(1.dp, TradeZestColors.Border, CircleShape)
                .clickable {
                    context.startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://app.example/leaderboard/chat")
                        )
                    )
                },
            contentAlignment = Alignment.Center
        ) {
            Text("💬", fontSize = 22.sp)
        }
    }
}

@Composable
internal fun LeaderboardRow(row: LeaderboardEntryDto) {
    // A missing pnl counts as zero only for choosing the colour; the text below still receives the
    // raw nullable value.
    val pnl = row.pnl ?: 0.0
    val pnlColor = when {
        pnl > 0 -> TradeZestColors.Emerald400
        pnl < 0 -> TradeZestColors.Sell
        else -> TradeZestColors.TextSecondary
    }
    val isViewer = row.isViewer == true
    // Positive rankMove means moving up; both flags also require rankMoved, so they only affect
    // the border colour.
    val rankUp = row.rankMoved && row.rankMove > 0
    val rankDown = row.rankMoved && row.rankMove < 0
    val density = LocalDensity.current

    // A row whose rank changed between polls stays mounted (keyed by userId);
    // offset it by the rank delta and slide it back into place.
    val origOffsetDp = row.rankDelta * 44
    // Remembered per user so a slot reused for a different user starts from rest instead of
    // inheriting another row's animation.
    val slideOffset = remember(row.userId) { Animatable(0f) }
    // Re-runs whenever rank or movement data changes, cancelling any slide in progress and
    // restarting from the new offset.
    LaunchedEffect(row.userId, row.rank, row.rankMoved, row.rankDelta) {
        // Unmoved rows snap straight to zero so a cancelled slide never leaves a row stuck out of
        // place.
        if (!row.rankMoved || row.rankDelta == 0) {
            slideOffset.snapTo(0f)
            return@LaunchedEffect
        }
        slideOffset.snapTo(with(density) {
            origOffsetDp.dp.toPx()
        })
        slideOffset.animateTo(0f, tween(550, easing = RowSlideEasing))
    }

    // Arrow blink + punch animation for rows whose rank moved.
    val arrowScale = remember(row.userId) { Animatable(1f) }
    val arrowAlpha = remember(row.userId) { Animatable(1f) }
    // Independent of the slide effect: it keys on rankMove rather than rankDelta, so the two
    // animations can restart separately.
    LaunchedEffect(row.userId, row.rank, row.rankMoved, row.rankMove) {
        // Resets scale and alpha to rest so an interrupted blink does not leave the arrow shrunk
        // or faded.
        if (!row.rankMoved || row.rankMove == 0) {
            arrowScale.snapTo(1f)
            arrowAlpha.snapTo(1f)
            return@LaunchedEffect
        }
        // Blink twice.
        repeat(2) {
            arrowScale.animateTo(1.25f, tween(280))
            arrowAlpha.animateTo(0.25f, tween(280))
            arrowScale.animateTo(1f, tween(280))
            arrowAlpha.animateTo(1f, tween(280))
        }
    }

    Row(
        Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // Fixed 36×18 dp box keeps rank numbers aligned across rows regardless of digit count.
        Text(
            "${row.rank}",
            modifier = Modifier.size(36.dp, 18.dp),
            color = TradeZestColors.TextSecondary,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
        // Only this inner card is translated by the slide; the rank number and prize column stay
        // fixed in place.
        Row(
            Modifier
                .weight(1f)
                .graphicsLayer { translationY = slideOffset.value }
                .clip(RoundedCornerShape(8.dp))
                .border(
                    1.dp,
                    when {
                        rankUp -> Color(0x4734D399)
                        rankDown -> Color(0x47F87171)
                        isViewer -> Color(0x59FBBF24)
                        else -> Color(0xCC334155)
                    },
                    RoundedCornerShape(8.dp)
                )
                .background(if (isViewer) Color(0x0DFBBF24) else Color(0xB3020617))
                .padding(horizontal = 10.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Shown whenever rankMove is non-zero, even if rankMoved is false; in that case the
            // arrow is static because its effect snapped scale and alpha to 1.
            if (row.rankMove != 0) {
                Text(
                    if (row.rankMove > 0) "▲" else "▼",
                    modifier = Modifier
                        .padding(end = 4.dp)
                        .graphicsLayer {
                            scaleX = arrowScale.value
                            scaleY = arrowScale.value
                            alpha = arrowAlpha.value
                        },
                    color = if (row.rankMove > 0) TradeZestColors.Emerald400 else TradeZestColors.Sell,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            Text(
                row.username?.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() } ?: "—",
                modifier = Modifier.weight(1f),
                color = if (isViewer) Color(0xFFFBBF24) else TradeZestColors.Text,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Text(
                formatWholeSigned(row.pnl),
                color = pnlColor,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
        Column(
            Modifier.size(44.dp, 40.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            // Ranks 1 to 5 get a mark and optional label; any rank of 5 or below, including 0 or
            // negative, falls in this branch.
            if (row.rank <= 5) {
                Text(prizeMark(row.rank), fontSize = 16.sp)
                // Optional reward label, shown only when non-blank.
                if (!row.prizeLabel.isNullOrBlank()) {
                    Text(
                        row.prizeLabel,
                        color = Color(0xFFFCD34D),
                        fontSize = 10.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            } else {
                Text("—", color = TradeZestColors.MutedDim, fontSize = 12.sp)
            }
        }
    }
}

/**
 * Ranks 1 to 4 have their own mark; 5 and any other value share the last one.
 */
private fun prizeMark(rank: Int): String = when (rank) {
    1 -> "🥇"
    2 -> "🥈"
    3 -> "🥉"
    4 -> "🟣"
    else -> "🟢"
}
