/*
 * Shows a form for requesting a forgotten user ID by email and mobile number, with everything it
 * displays read from the state of AccountRecoveryViewModel. Field edits go to the view model's
 * onEmail and onMobile, and the main button calls submitRecoverUserId. The view model reports back
 * through the loading, status and error fields of that same state. RecoveryField is the labelled
 * single-line input used for both fields, and it picks its keyboard from two flags. Navigation is
 * left to the caller through the two callbacks.
 */
package `in`.ixrevia.tradezest.ui.screens.login

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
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

/**
 * Apart from scroll position, nothing here is remembered locally, so the view model's state is the
 * only source for the fields, the messages and the button.
 */
@Composable
fun RecoverUserIdScreen(
    viewModel: AccountRecoveryViewModel,
    onBackToLogin: () -> Unit,
    onForgotPassword: () -> Unit,
) {
    // collectAsStateWithLifecycle pauses collection while the lifecycle is below STARTED, and each
    // new state value recomposes the screen.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Scroll is applied before padding, so the padding lies inside the scrolled content and the
    // whole form can still be reached when the available height is shorter than the content.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(TradeZestColors.Canvas)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 40.dp),
        contentAlignment = Alignment.TopCenter,
    ) {
        // widthIn(max = 448.dp) followed by fillMaxWidth lets the column fill narrow screens but
        // stop at 448 dp on wider ones, where the Box's TopCenter alignment centres it.
        Column(
            modifier = Modifier
                .widthIn(max = 448.dp)
                .fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = "Recover User ID",
                color = TradeZestColors.Emerald400,
                fontSize = 24.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(20.dp))
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .border(1.dp, TradeZestColors.BorderStrong, TradeZestShapes.Panel)
                    .background(TradeZestColors.Surface, TradeZestShapes.Panel)
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // Status and error are separate nullable strings: a null value hides its line, and
                // if both are set, both lines show, with status first.
                state.status?.let { Text(it, color = TradeZestColors.Emerald400, fontSize = 13.sp) }
                state.error?.let { Text(it, color = TradeZestColors.ErrorText, fontSize = 13.sp) }
                // Passing method references sends each keystroke straight to the view model, and
                // the field shows only what the view model stores back into state.email or
                // state.mobile.
                RecoveryField("Email", state.email, viewModel::onEmail, email = true)
                RecoveryField("Mobile number", state.mobile, viewModel::onMobile, number = true)
                // The button is disabled while state.loading is true, so taps are ignored until
                // the view model clears the flag.
                Button(
                    onClick = viewModel::submitRecoverUserId,
                    enabled = !state.loading,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(44.dp),
                    shape = TradeZestShapes.Control,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = TradeZestColors.Emerald400,
                        contentColor = TradeZestColors.OnAccent,
                    ),
                ) {
                    // The spinner replaces the label inside the same fixed 44 dp button, so the
                    // button does not change height while loading.
                    if (state.loading) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(22.dp),
                            color = TradeZestColors.OnAccent,
                            strokeWidth = 2.dp,
                        )
                    } else {
                        Text("Email my User ID", fontWeight = FontWeight.SemiBold)
                    }
                }
                TextButton(onForgotPassword, modifier = Modifier.fillMaxWidth()) {
                    Text("Forgot password instead?")
                }
                TextButton(onBackToLogin, modifier = Modifier.fillMaxWidth()) {
                    Text("Back to login")
                }
            }
        }
    }
}

/**
 * Renders a label above an OutlinedTextField. The field is controlled: it shows only the value
 * passed in, so typed text appears only when the caller feeds it back through onValueChange.
 */
@Composable
fun RecoveryField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    email: Boolean = false,
    number: Boolean = false,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(label, color = TradeZestColors.TextSecondary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(
                keyboardType = when {
                    // email is checked first, so if both flags are true the email keyboard wins;
                    // with neither flag set, the plain text keyboard is used.
                    email -> androidx.compose.ui.text.input.KeyboardType.Email
                    number -> androidx.compose.ui.text.input.KeyboardType.Number
                    else -> androidx.compose.ui.text.input.KeyboardType.Text
                },
            ),
            shape = TradeZestShapes.Control,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = TradeZestColors.Text,
                unfocusedTextColor = TradeZestColors.Text,
                focusedContainerColor = TradeZestColors.Input,
                unfocusedContainerColor = TradeZestColors.Input,
                focusedBorderColor = TradeZestColors.Emerald400,
                unfocusedBorderColor = TradeZestColors.Border,
                cursorColor = TradeZestColors.Emerald400,
            ),
        )
    }
}
