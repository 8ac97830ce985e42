package `in`.ixrevia.tradezest.ui.screens.profile

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import `in`.ixrevia.tradezest.ui.components.formatPrice
import `in`.ixrevia.tradezest.ui.screens.login.RequiredPasswordField
import `in`.ixrevia.tradezest.ui.screens.positions.syncPositionsPeriodically
import `in`.ixrevia.tradezest.ui.theme.TradeZestColors
import `in`.ixrevia.tradezest.ui.theme.TradeZestShapes
import `in`.ixrevia.tradezest.ui.viewmodel.AuthViewModel
import `in`.ixrevia.tradezest.ui.viewmodel.PositionsViewModel

/**
 * The user's figures (equity adds the open positions' live P&L to the balance), password update,
 * the leaderboard link, social links and sign out.
 */
@Composable
fun ProfileScreen(
    authViewModel: AuthViewModel,
    onLoggedOut: () -> Unit,
    onLeaderboard: () -> Unit,
    positionsVm: PositionsViewModel,
) {
    val state by authViewModel.state.collectAsStateWithLifecycle()
    val positions by positionsVm.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    var current by rememberSaveable { mutableStateOf("") }
    var new by rememberSaveable { mutableStateOf("") }
    var confirm by rememberSaveable { mutableStateOf("") }

    // MainScaffold reloads the user on each destination; positions opened since the list was last
    // loaded count in the equity too.
    LaunchedEffect(positionsVm) { syncPositionsPeriodically(positionsVm) }

    val user = state.user
    val equity = user?.balance?.let { it + positions.items.sumOf { p -> p.pnl ?: 0.0 } } ?: user?.equity
    val open = { url: String -> context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }

    Column(
        Modifier
            .fillMaxSize()
            .background(TradeZestColors.Canvas)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .border(1.dp, TradeZestColors.BorderStrong, TradeZestShapes.Panel)
                .background(TradeZestColors.Surface, TradeZestShapes.Panel)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(user?.name ?: "—", color = TradeZestColors.Text, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            ProfileLine("User ID", user?.username ?: "—")
            ProfileLine("Email", user?.email ?: "—")
            ProfileLine("Balance", formatPrice(user?.balance))
            ProfileLine("Equity", formatPrice(equity))
            ProfileLine("Margin", formatPrice(user?.margin))
        }

        TextButton(onClick = onLeaderboard) { Text("Leaderboard", color = TradeZestColors.Emerald400) }

        Column(
            Modifier
                .fillMaxWidth()
                .border(1.dp, TradeZestColors.BorderStrong, TradeZestShapes.Panel)
                .background(TradeZestColors.Surface, TradeZestShapes.Panel)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            var visible by rememberSaveable { mutableStateOf(false) }
            RequiredPasswordField("Current password", current, visible, { visible = !visible }) { current = it }
            RequiredPasswordField("New password", new, visible, { visible = !visible }) { new = it }
            RequiredPasswordField("Confirm new password", confirm, visible, { visible = !visible }) { confirm = it }
            state.passwordNotice?.let { notice ->
                Text(
                    notice,
                    color = if (notice.startsWith("Password updated")) TradeZestColors.Emerald400 else TradeZestColors.Sell,
                    fontSize = 13.sp,
                )
            }
            Button(
                onClick = { authViewModel.updatePassword(current, new, confirm) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.loading,
                shape = TradeZestShapes.Control,
                colors = ButtonDefaults.buttonColors(
                    containerColor = TradeZestColors.Emerald400,
                    contentColor = TradeZestColors.OnAccent,
                ),
                content = ComposableSingletonsProfileScreen.updatePasswordLabel,
            )
        }

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            IconButton(onClick = { open("https://x.com") }, content = ComposableSingletonsProfileScreen.xIcon)
            IconButton(onClick = { open("https://www.instagram.com") }, content = ComposableSingletonsProfileScreen.instagramIcon)
            IconButton(onClick = { open("https://wa.me") }, content = ComposableSingletonsProfileScreen.whatsAppIcon)
        }

        Button(
            onClick = {
                authViewModel.logout()
                onLoggedOut()
            },
            modifier = Modifier.fillMaxWidth().border(1.dp, TradeZestColors.Border, TradeZestShapes.Control),
            shape = TradeZestShapes.Control,
            colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent, contentColor = TradeZestColors.Sell),
            content = ComposableSingletonsProfileScreen.signOutLabel,
        )
    }
}

@Composable
private fun ProfileLine(label: String, value: String) {
    Row {
        Text(label, modifier = Modifier.weight(1f), color = TradeZestColors.Muted, fontSize = 13.sp)
        Text(value, color = TradeZestColors.Text, fontSize = 13.sp)
    }
}

/** Placeholder X mark: two crossed strokes. */
@Composable
fun XGlyph(modifier: Modifier = Modifier) {
    Canvas(modifier) {
        val w = 2.dp.toPx()
        drawLine(TradeZestColors.Text, Offset.Zero, Offset(size.width, size.height), w)
        drawLine(TradeZestColors.Text, Offset(size.width, 0f), Offset(0f, size.height), w)
    }
}

/** Placeholder Instagram mark: a rounded square with a ring inside. */
@Composable
fun InstagramGlyph(modifier: Modifier = Modifier) {
    Canvas(modifier) {
        val stroke = Stroke(2.dp.toPx())
        drawRoundRect(TradeZestColors.Text, cornerRadius = CornerRadius(size.minDimension / 4), style = stroke)
        drawCircle(TradeZestColors.Text, radius = size.minDimension / 4, style = stroke)
    }
}

/** Placeholder WhatsApp mark: a green ring with a dot. */
@Composable
fun WhatsAppGlyph(modifier: Modifier = Modifier) {
    Canvas(modifier) {
        drawCircle(TradeZestColors.Buy, radius = size.minDimension / 2 - 1.dp.toPx(), style = Stroke(2.dp.toPx()))
        drawCircle(TradeZestColors.Buy, radius = size.minDimension / 8)
    }
}
