/*
 * Renders the sign-in screen from the view model's state. Field values, error text and loading
 * come from `viewModel.state`. Keystrokes go back through `onUsernameChange`/`onPasswordChange`,
 * and Sign in calls `login` with the local keep-signed-in flag. When the state reports `loggedIn`,
 * an effect hands control to the caller's `onLoggedIn`. The other callbacks only navigate. Private
 * helpers draw three parts: an animated sign-up button overlaid in the top-end corner, a tagline
 * with a looping gradient sweep sized from its measured width, and a fixed-height text field with
 * an optional trailing icon slot. The window width class switches every size between a compact and
 * a wider set.
 */
package `in`.ixrevia.tradezest.ui.screens.login

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.windowsizeclass.WindowWidthSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import `in`.ixrevia.tradezest.R
import `in`.ixrevia.tradezest.ui.components.AppUpdate
import `in`.ixrevia.tradezest.ui.components.PasswordEyeButton
import `in`.ixrevia.tradezest.ui.theme.TradeZestColors
import `in`.ixrevia.tradezest.ui.theme.TradeZestShapes
import `in`.ixrevia.tradezest.ui.viewmodel.AuthViewModel
import kotlinx.coroutines.isActive

/**
 * Shown only by `LoginBrandTag`, whose gradient sweep is sized from this text's measured width.
 */
private const val LoginTagline = "Trade | Learn | Compete"

/**
 * Holds no form data itself. A field shows `state.username` or `state.password`, so typed text
 * appears only after the view model writes it back into its state.
 */
@Composable
fun LoginScreen(
    viewModel: AuthViewModel,
    windowWidthSizeClass: WindowWidthSizeClass,
    onLoggedIn: () -> Unit,
    onSignup: () -> Unit,
    onForgotPassword: () -> Unit,
    onForgotUserId: () -> Unit,
) {
    // Collected with lifecycle awareness, so emissions are only observed while the lifecycle is at
    // least started. Each new state recomposes the whole screen.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // keepSignedIn and passwordVisible use rememberSaveable and keep their values across a
    // configuration change.
    var keepSignedIn by rememberSaveable { mutableStateOf(true) }
    var passwordVisible by rememberSaveable { mutableStateOf(false) }

    // Compact is the narrowest width class. Every size choice below reads this one flag.
    val compactWidth = windowWidthSizeClass == WindowWidthSizeClass.Compact

    // Keyed on `loggedIn`, so the effect restarts only when the flag changes. `onLoggedIn` runs
    // once per change to true, or on first composition if it is already true, not on every
    // recomposition.
    LaunchedEffect(state.loggedIn) {
        if (state.loggedIn) onLoggedIn()
    }

    // Children are stacked in order: the scrolling form, then the sign-up button, then the version
    // text. The last two are drawn above the form and stay fixed while it scrolls.
    Box(Modifier.fillMaxSize().background(TradeZestColors.Canvas)) {
        // `verticalScroll` lets the form grow taller than the window, for example when the
        // keyboard is open, while the outer padding keeps it off the screen edges.
        Box(
            modifier =
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 24.dp),
            contentAlignment = Alignment.Center,
        ) {
            // `widthIn` caps the width and `fillMaxWidth` then takes the smaller of the cap and
            // the space available. For example, a 600dp non-compact window leaves 568dp after
            // padding, so the column is 480dp wide.
            Column(
                modifier = Modifier.widthIn(max = if (compactWidth) 448.dp else 480.dp).fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Brand header.
                Image(
                    painter = painterResource(R.drawable.brand_logo),
                    contentDescription = "Trade Zest",
                    modifier = Modifier.size(if (compactWidth) 64.dp else 80.dp).padding(bottom = 8.dp),
                    contentScale = ContentScale.Fit,
                )
                Text(
                    "Trade Zest",
                    color = TradeZestColors.Emerald400,
                    fontSize = if (compactWidth) 24.sp else 30.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = (-0.25).sp,
                )
                Spacer(Modifier.height(8.dp))
                // Sits between the title and the card, with 8dp above and 16dp below.
                LoginBrandTag(compact = compactWidth)
                Spacer(Modifier.height(16.dp))

                // Border and background share the Panel shape, so the outline follows the same
                // rounded corners as the fill. Padding comes last, so it insets only the content.
                Column(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .border(1.dp, TradeZestColors.BorderStrong, TradeZestShapes.Panel)
                            .background(TradeZestColors.Surface, TradeZestShapes.Panel)
                            .padding(
                                horizontal = if (compactWidth) 20.dp else 32.dp,
                                vertical = if (compactWidth) 20.dp else 32.dp,
                            ),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Error banner
                    state.error?.let { message ->
                        Text(
                            message,
                            modifier =
                                Modifier
                                    .fillMaxWidth()
                                    .border(1.dp, TradeZestColors.Sell.copy(alpha = 0.2f), TradeZestShapes.Card)
                                    .background(TradeZestColors.ErrorBg, TradeZestShapes.Card)
                                    .padding(horizontal = 16.dp, vertical = 12.dp),
                            color = TradeZestColors.ErrorText,
                            fontSize = 14.sp,
                        )
                    }

                    // One style shared by both fields so user ID and password render with
                    // identical metrics. It is rebuilt on each recomposition of the card.
                    val fieldTextStyle =
                        TextStyle(
                            color = TradeZestColors.Text,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Normal,
                            fontFamily = FontFamily.SansSerif,
                            letterSpacing = 0.sp,
                        )

                    Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
                        Text("User ID", color = TradeZestColors.TextSecondary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                        // Next on the keyboard moves focus forward. Nothing here reads the entered
                        // text except through the view model.
                        LoginAlignedField(
                            value = state.username,
                            onValueChange = viewModel::onUsernameChange,
                            textStyle = fieldTextStyle,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text, imeAction = ImeAction.Next),
                        )
                    }

                    Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
                        Text("Password", color = TradeZestColors.TextSecondary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                        // The transformation only changes what is displayed; `state.password`
                        // still holds the plain text. The eye button flips the saved local flag,
                        // which swaps between masked and plain display.
                        LoginAlignedField(
                            value = state.password,
                            onValueChange = viewModel::onPasswordChange,
                            textStyle = fieldTextStyle,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.None),
                            visualTransformation = if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
                            trailingIcon = { PasswordEyeButton(passwordVisible, { passwordVisible = !passwordVisible }) },
                        )
                    }

                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The flag is only read when Sign in is pressed, so toggling it alone
                        // triggers nothing in the view model.
                        Checkbox(
                            checked = keepSignedIn,
                            onCheckedChange = { keepSignedIn = it },
                            modifier = Modifier.size(20.dp),
                            colors =
                                CheckboxDefaults.colors(
                                    checkedColor = TradeZestColors.Buy,
                                    uncheckedColor = TradeZestColors.Border,
                                    checkmarkColor = TradeZestColors.Text,
                                ),
                        )
                        Text("Keep me signed in", color = TradeZestColors.Muted, fontSize = 14.sp)
                    }

                    // Forgot password and forgot User ID links at opposite ends.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Only the text's own bounds are clickable, so the tap target is as wide
                        // as the label.
                        Text(
                            "Forgot password?",
                            modifier = Modifier.clickable(onClick = onForgotPassword),
                            color = TradeZestColors.Muted,
                            fontSize = 14.sp,
                        )
                        // `SpaceBetween` pushes this link to the end edge of the row.
                        Text(
                            "Forgot User ID?",
                            modifier = Modifier.clickable(onClick = onForgotUserId),
                            color = TradeZestColors.MutedDim,
                            fontSize = 14.sp,
                        )
                    }

                    // `keepSignedIn` is read at click time. While `state.loading` is true the
                    // button is disabled, so repeated taps cannot start a second `login` call
                    // during one in progress.
                    Button(
                        onClick = { viewModel.login(keepSignedIn) },
                        modifier = Modifier.fillMaxWidth().height(44.dp),
                        enabled = !state.loading,
                        shape = TradeZestShapes.Control,
                        colors =
                            ButtonDefaults.buttonColors(
                                containerColor = TradeZestColors.Emerald400,
                                contentColor = TradeZestColors.OnAccent,
                                disabledContainerColor = TradeZestColors.Emerald400.copy(alpha = 0.6f),
                            ),
                    ) {
                        // The spinner replaces the label inside the fixed 44dp button, so the
                        // button keeps its size while loading.
                        if (state.loading) {
                            CircularProgressIndicator(
                                Modifier.size(22.dp),
                                color = TradeZestColors.OnAccent,
                                strokeWidth = 2.dp,
                            )
                        } else {
                            Text("Sign in", fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
            }
        }

        // Needs the outer `BoxScope` to align itself. It is composed after the scroll box, so it
        // draws on top and does not scroll.
        SignupUnlockButton(compact = compactWidth, onClick = onSignup)

        // Version watermark, fixed bottom-center.
        Text(
            text = "App (${AppUpdate.installedName()})",
            modifier =
                Modifier
                    .align(Alignment.BottomCenter)
                    .navigationBarsPadding()
                    .padding(bottom = 10.dp),
            color = TradeZestColors.MutedDim,
            fontSize = 11.sp,
            fontWeight = FontWeight.Normal,
        )
    }
}

/**
 * Sign-up button pinned to the top-end corner. On entry it fades in, rises and
 * scales up past its resting size once, then settles.
 */
@Composable
private fun BoxScope.SignupUnlockButton(
    compact: Boolean,
    onClick: () -> Unit,
) {
    // Remembered, so progress survives recomposition. It starts at 0, which makes the first frame
    // fully transparent.
    val unlocked = remember { Animatable(0f) }
    // The Unit key runs the entrance once each time the button enters composition; leaving and
    // re-entering replays it.
    LaunchedEffect(Unit) {
        // Keyframes use linear easing by default, so the value reaches 0.6 at 420ms of 700ms. The
        // phase switch below therefore happens at 60% of the time.
        unlocked.animateTo(1f, keyframes { durationMillis = 700; 0f at 0; 0.6f at 420; 1f at 700 })
    }
    // Reading `value` during composition makes this composable recompose on every animation frame.
    val t = unlocked.value
    // Fade in and rise over the first 60%, then settle from the slight overshoot.
    val (alpha, offsetY, scale) =
        if (t <= 0.6f) {
            // Worked example: t = 0.3 gives f = 0.5, so alpha is 0.5, the offset is lerp(12, -3,
            // 0.5) = 4.5dp and the scale is 0.98.
            val f = t / 0.6f
            Triple(f, lerp(12f, -3f, f), lerp(0.94f, 1.02f, f))
        } else {
            // Worked example: t = 0.8 gives f = 0.5, so the offset is -1.5dp and the scale is
            // 1.01. At t = 1 both reach their resting values of 0 and 1.
            val f = (t - 0.6f) / 0.4f
            Triple(1f, lerp(-3f, 0f, f), lerp(1.02f, 1f, f))
        }

    val accent = TradeZestColors.Emerald400
    // Used as both the ambient and the spot colour of the shadow below.
    val glowColor = Color(0x6610B981)

    // Modifier order matters here. `graphicsLayer` follows the outer padding, so the transform
    // moves only the button. `shadow` precedes `clip`, so the glow is not cut off. `clickable`
    // follows `clip`, so the ripple keeps the rounded shape. The inner padding comes last, so the
    // whole button surface is tappable.
    Box(
        modifier =
            Modifier
                .statusBarsPadding()
                .padding(top = if (compact) 12.dp else 24.dp, end = if (compact) 12.dp else 24.dp)
                .align(Alignment.TopEnd)
                .graphicsLayer {
                    this.alpha = alpha
                    // The offset is in dp and is converted to pixels with the layer's density. At
                    // density 2, 12dp becomes 24px. Positive values move down, so the button rises
                    // from below and briefly sits 3dp above its place.
                    translationY = offsetY * density
                    scaleX = scale
                    scaleY = scale
                }.shadow(
                    elevation = if (compact) 8.dp else 14.dp,
                    shape = RoundedCornerShape(if (compact) 6.dp else 8.dp),
                    clip = false,
                    ambientColor = glowColor,
                    spotColor = glowColor,
                ).clip(RoundedCornerShape(if (compact) 6.dp else 8.dp))
                .background(accent)
                .border(1.dp, accent, RoundedCornerShape(if (compact) 6.dp else 8.dp))
                .clickable(onClick = onClick)
                .padding(horizontal = if (compact) 10.dp else 16.dp, vertical = if (compact) 6.dp else 10.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(
            "SIGN UP",
            color = TradeZestColors.OnAccent,
            fontSize = if (compact) 11.sp else 14.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 0.6.sp,
        )
    }
}

/**
 * Plain linear interpolation: fraction 0 gives `start` and fraction 1 gives `end`. Values outside
 * 0..1 are not clamped and extrapolate.
 */
private fun lerp(
    start: Float,
    end: Float,
    fraction: Float,
): Float = start + (end - start) * fraction

/**
 * The tagline, drawn with a gradient brush whose light band sweeps across the
 * measured text width in a continuous loop.
 */
@Composable
private fun LoginBrandTag(compact: Boolean) {
    val size = if (compact) 13.sp else 14.sp
    // Filled in by `onTextLayout`; it stays 0 until the first layout pass.
    var widthPx by remember { mutableFloatStateOf(0f) }
    val shine = remember { Animatable(0f) }
    LaunchedEffect(Unit) {
        // `isActive` ends the loop when the effect is cancelled on leaving composition.
        // `snapTo(0)` jumps back before each linear 2800ms pass, so the sweep restarts rather than
        // reversing.
        while (isActive) {
            shine.snapTo(0f)
            shine.animateTo(1f, tween(2800, easing = LinearEasing))
        }
    }
    // Until the text has been measured the gradient spans a single pixel at the origin.
    val sweep = if (widthPx <= 0f) 0f else widthPx * (shine.value * 2 - 1)
    // Twice the text width, so the band is narrow relative to the text.
    val span = if (widthPx > 0f) widthPx * 2f else 1f
    // Stops 0–0.42 and 0.62–1 share one colour, so only the 0.42–0.62 stretch differs. Outside the
    // start and end offsets the default clamp mode extends the edge colours across the rest of the
    // text.
    val gradient =
        Brush.linearGradient(
            colorStops =
                arrayOf(
                    0f to Color(0xFF78716C),
                    0.42f to Color(0xFF78716C),
                    0.50f to Color(0xFFF5F5F4),
                    0.54f to Color(0xFFD6D3D1),
                    0.62f to Color(0xFF78716C),
                    1f to Color(0xFF78716C),
                ),
            start = Offset(sweep, 0f),
            end = Offset(sweep + span, 0f),
        )
    val textStyle =
        TextStyle(
            brush = gradient,
            fontSize = size,
            fontWeight = FontWeight.Medium,
            letterSpacing = 0.4.sp,
        )
    // Setting `widthPx` from the layout triggers one recomposition with the real width. Later
    // brush changes do not alter the text size, so the width stays stable.
    Text(
        LoginTagline,
        style = textStyle,
        onTextLayout = { widthPx = it.size.width.toFloat() },
    )
}

/**
 * A 44dp-high bordered input with 12dp horizontal text padding and an optional
 * 44dp trailing icon slot at the end.
 */
@Composable
private fun LoginAlignedField(
    value: String,
    onValueChange: (String) -> Unit,
    textStyle: TextStyle,
    keyboardOptions: KeyboardOptions,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    trailingIcon: (@Composable () -> Unit)? = null,
) {
    // The same shape is passed to the border and the background so their corners match.
    val shape = TradeZestShapes.Control
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .height(44.dp)
                .border(1.dp, TradeZestColors.Border, shape)
                .background(TradeZestColors.Input, shape),
        contentAlignment = Alignment.TopStart,
    ) {
        // When there is an icon, the end padding of 44dp reserves its slot so text never runs
        // underneath it. `singleLine` keeps the input on one line inside the fixed height.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(start = 12.dp, end = if (trailingIcon != null) 44.dp else 12.dp),
            textStyle = textStyle,
            keyboardOptions = keyboardOptions,
            singleLine = true,
            visualTransformation = visualTransformation,
            cursorBrush = androidx.compose.ui.graphics.SolidColor(TradeZestColors.Emerald400),
            // Vertically centers the text inside the fixed-height field.
            decorationBox = { innerTextField ->
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.CenterStart) {
                    // The decoration box must place the inner text field exactly once for input to
                    // be shown and editable.
                    innerTextField()
                }
            },
        )
        // The icon box is 44dp square at the end, matching the field height and the reserved end
        // padding, so it fills exactly the space the text leaves free.
        if (trailingIcon != null) {
            Box(Modifier.align(Alignment.CenterEnd).size(44.dp), contentAlignment = Alignment.Center) {
                trailingIcon()
            }
        }
    }
}
