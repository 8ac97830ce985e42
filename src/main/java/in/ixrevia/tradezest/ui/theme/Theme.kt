/*
 * Builds the app's typography, named color aliases and one dark Material 3 color scheme, and
 * TradeZestTheme hands the scheme and typography to MaterialTheme for everything composed inside
 * it. Each alias reads a TradeZestColors token, so editing a token changes every alias and scheme
 * slot built from it. Only the dark scheme exists, and no light scheme or system-setting check is
 * made.
 */
package `in`.ixrevia.tradezest.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * App typography. Every role uses [FontFamily.SansSerif]; roles not set here
 * keep the Material 3 defaults.
 */
val TradeZestTypography = Typography(
    headlineLarge = TextStyle(
        fontWeight = FontWeight.SemiBold,
        fontFamily = FontFamily.SansSerif,
        fontSize = 30.sp,
        letterSpacing = (-0.25).sp,
    ),
    headlineMedium = TextStyle(
        fontWeight = FontWeight.SemiBold,
        fontFamily = FontFamily.SansSerif,
        fontSize = 24.sp,
    ),
    titleLarge = TextStyle(
        fontWeight = FontWeight.SemiBold,
        fontFamily = FontFamily.SansSerif,
        fontSize = 16.sp,
    ),
    titleMedium = TextStyle(
        fontWeight = FontWeight.Medium,
        fontFamily = FontFamily.SansSerif,
        fontSize = 14.sp,
    ),
    bodyLarge = TextStyle(fontWeight = FontWeight.Normal, fontFamily = FontFamily.SansSerif, fontSize = 14.sp),
    bodyMedium = TextStyle(fontWeight = FontWeight.Normal, fontFamily = FontFamily.SansSerif, fontSize = 14.sp),
    bodySmall = TextStyle(fontWeight = FontWeight.Normal, fontFamily = FontFamily.SansSerif, fontSize = 12.sp),
    labelLarge = TextStyle(fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.SansSerif, fontSize = 14.sp),
    labelMedium = TextStyle(fontWeight = FontWeight.Medium, fontFamily = FontFamily.SansSerif, fontSize = 11.sp),
    labelSmall = TextStyle(fontWeight = FontWeight.Normal, fontFamily = FontFamily.SansSerif, fontSize = 10.sp),
)

/**
 * Compatibility aliases over [TradeZestColors].
 */
val TzBg = TradeZestColors.Canvas
val TzSurface = TradeZestColors.Surface
val TzSurfaceAlt = TradeZestColors.SurfaceRaised
val TzAccent = TradeZestColors.Emerald400
val TzText = TradeZestColors.Text
val TzMuted = TradeZestColors.Muted
/**
 * Error and trend-down colors both resolve to the Sell token, so they look identical.
 */
val TzError = TradeZestColors.Sell

/** Trend-up color. */
val TzUp = TradeZestColors.GreenFlash

/** Trend-down color. */
val TzDown = TradeZestColors.Sell

/**
 * Bar colors: up and down reuse the trend colors, flat uses a dimmed muted tone.
 */
val TzBarUp = TzUp
/**
 * These read TzUp and TzDown, so retargeting a trend color moves the matching bar color too.
 */
val TzBarDown = TzDown
val TzBarFlat = TradeZestColors.MutedDim

/**
 * surfaceVariant reuses the plain surface color, so variant surfaces blend in, with muted text on
 * them; scheme slots not passed here keep darkColorScheme defaults.
 */
private val DarkColors = darkColorScheme(
    primary = TzAccent,
    onPrimary = TradeZestColors.OnAccent,
    background = TzBg,
    onBackground = TzText,
    surface = TzSurface,
    onSurface = TzText,
    surfaceVariant = TzSurface,
    onSurfaceVariant = TzMuted,
    error = TzError,
    onError = TzText,
    outline = TradeZestColors.Border,
)

/**
 * Wrap screen content in this so MaterialTheme.colorScheme and MaterialTheme.typography resolve to
 * the values above.
 */
@Composable
fun TradeZestTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = DarkColors, typography = TradeZestTypography, content = content)
}

/**
 * Another name for the same typography object, not a separate copy.
 */
val Typography = TradeZestTypography
