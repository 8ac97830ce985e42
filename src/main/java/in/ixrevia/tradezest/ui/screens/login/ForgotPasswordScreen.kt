/*
 * Renders a password recovery form whose content comes entirely from AccountRecoveryViewModel's
 * state. Each field edit and the submit press are sent back to that view model. The screen keeps
 * no state of its own apart from the scroll position, so every change to status, error, field text
 * or the loading flag arrives through the collected state. Leaving the screen is handed to the two
 * caller-supplied callbacks.
 */
package `in`.ixrevia.tradezest.ui.screens.login

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import `in`.ixrevia.tradezest.ui.theme.TradeZestColors
import `in`.ixrevia.tradezest.ui.theme.TradeZestShapes
import `in`.ixrevia.tradezest.ui.viewmodel.AccountRecoveryViewModel

@Composable
fun ForgotPasswordScreen(
    viewModel: AccountRecoveryViewModel,
    onBackToLogin: () -> Unit,
    onForgotUserId: () -> Unit,
) {
    // Lifecycle-aware collection pauses updates while the screen is below the started state and
    // resumes them on return.
    val uiState by viewModel.state.collectAsStateWithLifecycle()
    // verticalScroll comes before padding, so the 16/40 dp insets sit inside the scrolling content
    // and move with it.
    Box(modifier = Modifier.fillMaxSize().background(TradeZestColors.Canvas).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 40.dp), contentAlignment = Alignment.TopCenter) {
        // widthIn comes before fillMaxWidth so the column fills narrow screens but stops at 448 dp
        // on wide ones. For example, a 600 dp window gives 568 dp after padding, capped to 448 dp
        // and centred by the Box.
        Column(modifier = Modifier.widthIn(max = 448.dp).fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            Text("Forgot password", color = TradeZestColors.Emerald400, fontSize = 24.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(20.dp))
            Column(modifier = Modifier.fillMaxWidth().border(1.dp, TradeZestColors.BorderStrong, TradeZestShapes.Panel).background(TradeZestColors.Surface, TradeZestShapes.Panel).padding(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.Start) {
                // Status and error are independent nullable strings, so either, both or neither
                // line may show.
                uiState.status?.let { Text(it, color = TradeZestColors.Emerald400, fontSize = 13.sp) }
                uiState.error?.let { Text(it, color = TradeZestColors.ErrorText, fontSize = 13.sp) }
                // The field shows uiState.email and edits go straight to the view model, so the
                // text only changes once the new state is collected.
                RecoveryField("Email", uiState.email, viewModel::onEmail, email = true)
                RecoveryField("Mobile number", uiState.mobile, viewModel::onMobile, number = true)
                // Disabled while loading is true, which blocks repeated submits until the view
                // model clears the flag.
                Button(onClick = viewModel::submitForgotPassword, modifier = Modifier.fillMaxWidth().height(44.dp), enabled = !uiState.loading, shape = TradeZestShapes.Control, colors = ButtonDefaults.buttonColors(containerColor = TradeZestColors.Emerald400, contentColor = TradeZestColors.OnAccent)) {
                    // The 22 dp spinner replaces the label inside the fixed 44 dp height, so the
                    // button does not resize.
                    if (uiState.loading) CircularProgressIndicator(modifier = Modifier.size(22.dp), color = TradeZestColors.OnAccent, strokeWidth = 2.dp) else Text("Email temporary password", fontWeight = FontWeight.SemiBold)
                }
                TextButton(onClick = onForgotUserId, modifier = Modifier.fillMaxWidth()) { Text("Recover User ID") }
                TextButton(onClick = onBackToLogin, modifier = Modifier.fillMaxWidth()) { Text("Back to login") }
            }
        }
    }
}
