/*
 * Shows a forced password-change screen driven by an AuthViewModel's state flow.
 * PasswordRequiredScreen keeps the three password entries and their show/hide flags in saveable
 * local state and hands each pair to a RequiredPasswordField. The update button passes all three
 * values to updatePassword, and the result comes back through the view model's state as the
 * loading flag and passwordNotice. A LaunchedEffect empties the fields once the logged-in user no
 * longer has to change password. Sign out calls logout on the view model before the onSignedOut
 * callback.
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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import `in`.ixrevia.tradezest.ui.components.PasswordEyeButton
import `in`.ixrevia.tradezest.ui.theme.TradeZestColors
import `in`.ixrevia.tradezest.ui.theme.TradeZestShapes
import `in`.ixrevia.tradezest.ui.viewmodel.AuthViewModel

@Composable
fun PasswordRequiredScreen(
    viewModel: AuthViewModel,
    onSignedOut: () -> Unit,
) {
    // Each new state emitted by the view model recomposes the screen, and collection pauses while
    // the lifecycle is below STARTED.
    val uiState by viewModel.state.collectAsStateWithLifecycle()
    // rememberSaveable keeps typed text and the visibility flags across configuration changes such
    // as rotation, so a user does not lose partly entered passwords.
    var currentPassword by rememberSaveable { mutableStateOf("") }
    var newPassword by rememberSaveable { mutableStateOf("") }
    var confirmPassword by rememberSaveable { mutableStateOf("") }
    var showCurrent by rememberSaveable { mutableStateOf(false) }
    var showNew by rememberSaveable { mutableStateOf(false) }
    var showConfirm by rememberSaveable { mutableStateOf(false) }

    // Keyed on the flag, so the effect runs on first composition and again only when
    // mustChangePassword changes. Fields are cleared only when the flag is exactly false and
    // loggedIn is true. For example, a flip from true to false after an update clears them. A null
    // user gives null, not false, so nothing is cleared.
    LaunchedEffect(uiState.user?.mustChangePassword) {
        if (uiState.user?.mustChangePassword == false && uiState.loggedIn) {
            currentPassword = ""
            newPassword = ""
            confirmPassword = ""
        }
    }

    // Scrollable, top-centered layout.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(TradeZestColors.Canvas)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 40.dp),
        contentAlignment = Alignment.TopCenter,
    ) {
        // Fills the available width up to 448dp. On a 360dp phone the 16dp side padding leaves
        // 328dp. On an 800dp tablet the column is capped at 448dp and centred by the Box's
        // TopCenter alignment.
        Column(
            modifier = Modifier.widthIn(max = 448.dp).fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = "Change your password",
                color = TradeZestColors.Text,
                fontSize = 24.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = "Your account requires a new password before you can continue.",
                color = TradeZestColors.Muted,
                fontSize = 14.sp,
            )

            Spacer(modifier = Modifier.height(20.dp))
            // The border and background use the same Panel shape, so the fill stays inside the
            // outline. spacedBy puts 12dp between every child of the card.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .border(1.dp, TradeZestColors.BorderStrong, TradeZestShapes.Panel)
                    .background(TradeZestColors.Surface, TradeZestShapes.Panel)
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(
                    text = "Password",
                    color = TradeZestColors.Text,
                    fontWeight = FontWeight.SemiBold,
                )
                // Each field has its own value and visibility flag, so revealing one password
                // leaves the other two masked.
                RequiredPasswordField(
                    label = "Current password",
                    value = currentPassword,
                    visible = showCurrent,
                    onToggleVisible = { showCurrent = !showCurrent },
                    onValueChange = { currentPassword = it },
                )
                RequiredPasswordField(
                    label = "New password",
                    value = newPassword,
                    visible = showNew,
                    onToggleVisible = { showNew = !showNew },
                    onValueChange = { newPassword = it },
                )
                RequiredPasswordField(
                    label = "Confirm new password",
                    value = confirmPassword,
                    visible = showConfirm,
                    onToggleVisible = { showConfirm = !showConfirm },
                    onValueChange = { confirmPassword = it },
                )
                // This is a hint only, and nothing on this screen checks the length before
                // submitting.
                Text(
                    text = "Min 8 characters.",
                    color = TradeZestColors.MutedDim,
                    fontSize = 12.sp,
                )
                // The mismatch message appears only once both fields have text and they differ.
                // For example, new "abc12345" with an empty confirm shows nothing, and confirm
                // "abc1234" shows the message. It does not disable the button.
                if (newPassword.isNotEmpty() &&
                    confirmPassword.isNotEmpty() &&
                    newPassword != confirmPassword
                ) {
                    Text(
                        text = "New password and confirm password do not match.",
                        color = TradeZestColors.Sell,
                        fontSize = 12.sp,
                    )
                }

                // A null notice hides this text. A notice starting with "Password updated" is
                // shown in emerald, and any other notice is shown in the Sell colour as an error.
                uiState.passwordNotice?.let { notice ->
                    Text(
                        text = notice,
                        color = if (notice.startsWith("Password updated")) {
                            TradeZestColors.Emerald400
                        } else {
                            TradeZestColors.Sell
                        },
                        fontSize = 13.sp,
                    )
                }

                // Disabled whenever uiState.loading is true, so presses are ignored while that
                // flag is set. The three raw strings are sent unchanged, even when the mismatch
                // message is showing.
                Button(
                    onClick = { viewModel.updatePassword(currentPassword, newPassword, confirmPassword) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(44.dp),
                    enabled = !uiState.loading,
                    shape = TradeZestShapes.Control,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = TradeZestColors.Emerald400,
                        contentColor = TradeZestColors.OnAccent,
                    ),
                ) {
                    Text("Update password", fontWeight = FontWeight.SemiBold)
                }
            }

            Spacer(modifier = Modifier.height(16.dp))
            // logout runs before onSignedOut, so the view model's sign-out starts before the
            // caller navigates away. Unlike the update button, this button is not gated on
            // loading.
            Button(
                onClick = {
                    viewModel.logout()
                    onSignedOut()
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(44.dp)
                    .border(1.dp, TradeZestColors.Border, TradeZestShapes.Control),
                shape = TradeZestShapes.Control,
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color.Transparent,
                    contentColor = TradeZestColors.Sell,
                ),
            ) {
                Text("Sign out")
            }
        }
    }
}

/**
 * Stateless field: the caller owns both the text and the visibility flag, and this function only
 * reports edits and toggles back through the two callbacks.
 */
@Composable
internal fun RequiredPasswordField(
    label: String,
    value: String,
    visible: Boolean,
    onToggleVisible: () -> Unit,
    onValueChange: (String) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(
            text = label,
            color = TradeZestColors.TextSecondary,
            fontSize = 14.sp,
        )
        // The transformation changes only what is drawn, so onValueChange always receives the real
        // characters. singleLine keeps Enter from adding line breaks to a password.
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            shape = TradeZestShapes.Control,
            trailingIcon = { PasswordEyeButton(visible = visible, onToggle = onToggleVisible) },
            visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = TradeZestColors.Text,
                unfocusedTextColor = TradeZestColors.Text,
                focusedContainerColor = TradeZestColors.Input,
                unfocusedContainerColor = TradeZestColors.Input,
                cursorColor = TradeZestColors.Emerald400,
                focusedBorderColor = TradeZestColors.Emerald400,
                unfocusedBorderColor = TradeZestColors.Border,
            ),
        )
    }
}
