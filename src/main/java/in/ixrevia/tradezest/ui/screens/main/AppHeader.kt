/*
 * Renders the top header with a connection status dot, the signed-in email and a sign-out button.
 * The connection state is reduced to two things: an isLive flag and a status colour. When isLive
 * is true, one infinite transition pulses the dot's size and opacity. The email area can show a
 * warning icon, and the sign-out glyph is drawn by hand on a Canvas. The caller's onSignOut runs
 * when that glyph's 44dp box is tapped.
 */
package `in`.ixrevia.tradezest.ui.screens.main

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import `in`.ixrevia.tradezest.data.ws.TickWebSocketClient
import `in`.ixrevia.tradezest.ui.theme.TradeZestColors

@Composable
fun AppHeader(
    email: String?,
    connection: TickWebSocketClient.ConnectionState,
    showEmailWarning: Boolean = false,
    onSignOut: () -> Unit,
) {
    // Polling counts as live, so a polling feed pulses green just as a live socket does.
    val isLive = connection == TickWebSocketClient.ConnectionState.Live ||
        connection == TickWebSocketClient.ConnectionState.Polling
    // The transition runs even when the feed is not live. Its values are only used inside the
    // graphicsLayer blocks that check isLive, so a dot that is not live stays still.
    val infinite = rememberInfiniteTransition(label = "feed-dot")
    // With 800 ms per direction and Reverse mode, the scale goes 1 → 0.82 → 1 every 1600 ms. At
    // that low point the 10dp dot draws at 8.2dp.
    val scale by infinite.animateFloat(
        initialValue = 1f, targetValue = 0.82f,
        animationSpec = infiniteRepeatable(tween(800), RepeatMode.Reverse), label = "feed-scale",
    )
    val alpha by infinite.animateFloat(
        initialValue = 1f, targetValue = 0.55f,
        animationSpec = infiniteRepeatable(tween(800), RepeatMode.Reverse), label = "feed-alpha",
    )
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(TradeZestColors.Canvas)
            .statusBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Live and Polling give green, Error gives the sell colour, and every other state falls
        // through to the muted colour.
        val statusColor = when (connection) {
            TickWebSocketClient.ConnectionState.Live,
            TickWebSocketClient.ConnectionState.Polling,
            -> TradeZestColors.GreenFlash
            TickWebSocketClient.ConnectionState.Error -> TradeZestColors.Sell
            else -> TradeZestColors.MutedDim
        }

        // One row: dot, email and sign-out, all vertically centred.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(TradeZestColors.Canvas)
                .padding(horizontal = 16.dp)
                .height(40.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The 14dp slot holds the halo and the dot centred on top of each other, so the pulse
            // never moves the email text.
            Box(modifier = Modifier.size(14.dp), contentAlignment = Alignment.Center) {
                if (isLive) {
                    // The halo's layer alpha is alpha × 0.45, which swings from 0.45 down to about
                    // 0.25. That layer alpha stacks on the colour's own 0.35 alpha.
                    Box(
                        modifier = Modifier
                            .size(14.dp)
                            .graphicsLayer { this.alpha = alpha * 0.45f }
                            .clip(CircleShape)
                            .background(statusColor.copy(alpha = 0.35f)),
                    )
                }
                Box(
                    modifier = Modifier
                        .size(10.dp)
                        .graphicsLayer {
                            // The animated values are read inside the graphicsLayer lambda, so
                            // each frame updates the layer rather than recomposing. When not live,
                            // the layer keeps its defaults, which leaves a solid dot at full size.
                            if (isLive) {
                                scaleX = scale
                                scaleY = scale
                                this.alpha = alpha
                            }
                        }
                        .clip(CircleShape)
                        .background(statusColor),
                )
            }
            // The weighted inner Row takes all the width between the dot and the sign-out box.
            Row(
                modifier = Modifier.weight(1f).padding(start = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weight pushes the warning icon to the far right of the email area. Ellipsis
                // and softWrap false keep a long email on one line so the icon is not pushed out.
                Text(
                    text = email.orEmpty(),
                    modifier = Modifier.weight(1f),
                    color = TradeZestColors.Text,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = (-0.2).sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                )
                // The warning needs both the flag and a non-null email. A null email shows empty
                // text with no icon.
                if (showEmailWarning && email != null) {
                    Icon(
                        imageVector = Icons.Filled.Warning,
                        contentDescription = "Verify your email",
                        modifier = Modifier.padding(start = 6.dp).size(16.dp),
                        tint = Color(0xFFEAB308),
                    )
                }
            }
            // Sign-out glyph, vertically centred to align with the email text and the dot.
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .semantics { contentDescription = "Sign out" }
                    .clickable(onClick = onSignOut),
                contentAlignment = Alignment.Center,
            ) {
                SignOutIcon(color = TradeZestColors.Sell, modifier = Modifier.size(22.dp))
            }
        }
        HorizontalDivider(color = TradeZestColors.BorderStrong.copy(alpha = 0.8f))
    }
}

/**
 * Draws a door frame open on the right, with an arrow running out through the gap. Every
 * coordinate is a fraction of the canvas size.
 */
@Composable
private fun SignOutIcon(color: Color, modifier: Modifier = Modifier) {
    Canvas(modifier = modifier) {
        // The stroke width and the arrow head scale from the smaller side, so a non-square canvas
        // keeps its proportions. At 22dp the stroke is about 1.98dp.
        val s = size.minDimension * 0.09f // stroke width
        val left = size.width * 0.10f
        val top = size.height * 0.14f
        val bottom = size.height * 0.86f
        // At 22dp, the frame runs from x 2.2 to 10.12dp and from y 3.08 to 18.92dp.
        val doorRight = size.width * 0.46f

        // Door frame (open on the right)
        drawLine(color, Offset(doorRight, top), Offset(left, top), s, StrokeCap.Round)
        drawLine(color, Offset(left, top), Offset(left, bottom), s, StrokeCap.Round)
        drawLine(color, Offset(left, bottom), Offset(doorRight, bottom), s, StrokeCap.Round)

        // Exit arrow
        val midY = size.height * 0.50f
        val arrowEnd = size.width * 0.90f
        // The arrow starts at 0.30, inside the door edge at 0.46, so it reads as leaving the
        // frame. At 22dp it spans 6.6 to 19.8dp.
        val arrowStart = size.width * 0.30f
        drawLine(color, Offset(arrowStart, midY), Offset(arrowEnd, midY), s, StrokeCap.Round)
        // At 22dp the head is 5.28dp. Each barb goes back 5.28dp and sideways ±3.7dp (head × 0.70)
        // from the arrow tip.
        val head = size.minDimension * 0.24f
        drawLine(color, Offset(arrowEnd, midY), Offset(arrowEnd - head, midY - head * 0.70f), s, StrokeCap.Round)
        drawLine(color, Offset(arrowEnd, midY), Offset(arrowEnd - head, midY + head * 0.70f), s, StrokeCap.Round)
    }
}
