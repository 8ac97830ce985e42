/*
 * Renders the signup form from the view model's state flow and sends every edit and the submit tap
 * back to that view model. Typing calls a view model handler, the view model publishes new state,
 * and the screen recomposes with the new values. The state's submitted, loading and error values
 * decide which panel, button content and message are shown. SignupField is the labelled
 * single-line input that all four form fields share.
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import `in`.ixrevia.tradezest.ui.theme.TradeZestColors
import `in`.ixrevia.tradezest.ui.theme.TradeZestShapes
import `in`.ixrevia.tradezest.ui.viewmodel.SignupViewModel

// Request-access signup screen. Once submitted it shows a "Request submitted"
// confirmation panel with a link back to login; otherwise it shows the signup form.
@Composable
fun SignupScreen(viewModel: SignupViewModel, onBack: () -> Unit) {
    // Collection pauses while the lifecycle is below STARTED. Each new state object recomposes the
    // screen, and s is read through the delegate on each access.
    val s by viewModel.state.collectAsStateWithLifecycle()

    // The background comes before verticalScroll, so the canvas fills the viewport and does not
    // scroll. The padding comes after it, so the 40dp top and bottom space scrolls with the
    // content.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(TradeZestColors.Canvas)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 40.dp),
        contentAlignment = Alignment.TopCenter,
    ) {
        // The 448dp cap is applied before fillMaxWidth, so the column fills narrow screens. On
        // wider ones it stays at 448dp and is centred by the Box's TopCenter alignment.
        Column(
            modifier = Modifier.widthIn(max = 448.dp).fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Header (title + subtitle)
            Text("Sign up", fontSize = 24.sp, fontWeight = FontWeight.SemiBold, color = TradeZestColors.Emerald400)
            Spacer(Modifier.height(4.dp))
            Text("Create your account in seconds.", color = TradeZestColors.Muted, fontSize = 14.sp)
            Spacer(Modifier.height(20.dp))

            // Once submitted, the form, its error and its fields are no longer composed. The only
            // way on from here is onBack.
            if (s.submitted) {
                // The border and the tinted background share the Panel shape, so the tint follows
                // the same corners as the outline. The padding is applied last, so it insets the
                // text inside both.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .border(1.dp, TradeZestColors.Emerald400.copy(alpha = 0.3f), TradeZestShapes.Panel)
                        .background(TradeZestColors.Emerald400.copy(alpha = 0.10f), TradeZestShapes.Panel)
                        .padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // These two texts use literal colours rather than TradeZestColors tokens.
                    Text("Request submitted", color = Color(0xFF6EE7B7), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    Text(
                        "User ID, password and mail verification link have been sent to you.",
                        color = Color(0xFFD1FAE5), fontSize = 14.sp,
                    )
                    // This is the same callback as the form's login link, so both states leave the
                    // screen the same way.
                    TextButton(onClick = onBack) { Text("Back to login", color = TradeZestColors.Emerald400) }
                }
            } else {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .border(1.dp, TradeZestColors.BorderStrong, TradeZestShapes.Panel)
                        .background(TradeZestColors.Surface, TradeZestShapes.Panel)
                        .padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    // The error is nullable and only takes up a slot when it is present. It then
                    // sits above the fields with the column's 16dp spacing.
                    s.error?.let { Text(it, color = TradeZestColors.ErrorText, fontSize = 13.sp) }

                    // Each field is controlled: it shows the state's value, so typed text appears
                    // only after the view model writes it back into state.
                    SignupField("Full Name", s.fullName, viewModel::onFullName)
                    // The Number keyboard type and the placeholder only hint at the format.
                    // Nothing here limits the length or the characters, so that is up to the view
                    // model.
                    SignupField("Mobile Number", s.mobile, viewModel::onMobile, KeyboardType.Number, "10-digit mobile")
                    SignupField("Email", s.email, viewModel::onEmail, KeyboardType.Email)
                    // supportingText is passed by name because it follows parameters that have
                    // defaults. The backslash escapes the dollar sign so Kotlin does not treat it
                    // as a string template.
                    SignupField(
                        "Referral (User ID)", s.referral, viewModel::onReferral, KeyboardType.Text,
                        "Optional User ID e.g. AV123456",
                        supportingText = "Enter a referral User ID to get \$1,00,000 bonus credit.",
                    )

                    // The button is disabled while loading is true, so a second tap cannot submit
                    // again until the state clears loading.
                    Button(
                        onClick = viewModel::submit,
                        enabled = !s.loading,
                        modifier = Modifier.fillMaxWidth().height(44.dp),
                        shape = TradeZestShapes.Control,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = TradeZestColors.Emerald400,
                            contentColor = TradeZestColors.OnAccent,
                        ),
                    ) {
                        // The spinner replaces the label while loading. At 22dp it fits inside the
                        // 44dp-high button.
                        if (s.loading) CircularProgressIndicator(
                            modifier = Modifier.size(22.dp), color = TradeZestColors.OnAccent, strokeWidth = 2.dp,
                        ) else Text("Submit Request", fontWeight = FontWeight.SemiBold)
                    }

                    // Full-width link back to the login screen.
                    TextButton(onClick = onBack, modifier = Modifier.fillMaxWidth()) {
                        Text("Already have an account? Login", color = TradeZestColors.Emerald400)
                    }
                }
            }
        }
    }
}

/**
 * SignupField draws a label, then an outlined single-line field, then an optional hint line. It
 * uses the text keyboard, no placeholder and no hint unless the caller passes them.
 */
@Composable
private fun SignupField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    keyboardType: KeyboardType = KeyboardType.Text,
    placeholder: String = "",
    supportingText: String? = null,
) {
    // The 6dp spacing separates the label, the field and the hint.
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(label, color = TradeZestColors.TextSecondary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
        // An empty placeholder becomes null, so no placeholder is drawn. Full Name and Email pass
        // none, so their fields start blank.
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            placeholder = if (placeholder.isNotEmpty()) {
                { Text(placeholder, color = TradeZestColors.MutedDim) }
            } else null,
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
            shape = TradeZestShapes.Control,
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
        // The hint is drawn as its own Text below the field rather than in the text field's own
        // slot. Only the referral field passes one.
        if (supportingText != null) {
            Text(supportingText, color = TradeZestColors.Emerald400.copy(alpha = 0.9f), fontSize = 12.sp)
        }
    }
}
