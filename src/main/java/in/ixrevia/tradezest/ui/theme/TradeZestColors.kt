package `in`.ixrevia.tradezest.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Central color tokens for the app's dark theme.
 *
 * Material 3 surfaces consume them through [TradeZestTheme]; domain screens
 * should prefer these semantic names over raw colors.
 */
object TradeZestColors {
    // Base surfaces.
    val Canvas = Color(0xFF020617)
    val Surface = Color(0xFF0F172A)
    /**
     * Surface at alpha 0xE6 (230/255, about 90% opaque), so its final look depends on what is
     * drawn beneath it.
     */
    val SurfaceRaised = Color(0xE60F172A)
    /**
     * Input and OnAccent both alias Canvas, so changing Canvas changes them too.
     */
    val Input = Canvas

    // Text and borders.
    val Text = Color(0xFFF1F5F9)
    val TextSecondary = Color(0xFFE2E8F0)
    val Muted = Color(0xFF94A3B8)
    val MutedDim = Color(0xFF64748B)
    val Border = Color(0xFF334155)
    val BorderStrong = Color(0xFF1E293B)
    val CardBorder = Color(0x40FFFFFF)

    // Trading and UI intents.
    val GreenFlash = Color(0xFF22C55E)
    val Emerald400 = Color(0xFF34D399)
    val Buy = Color(0xFF10B981)
    val Sell = Color(0xFFEF4444)
    val ErrorText = Color(0xFFFECACA)
    val ErrorBg = Color(0x1AF87171)
    val Ohl = Color(0xFFB8C0CC)
    val OnAccent = Canvas
    val Tagline = Color(0xFFA8A29E)
    /**
     * Emerald400 at alpha 0x1A (26/255, about 10%).
     */
    val NavActiveSoft = Color(0x1A34D399)
    val SignalGold = Color(0xFFF5C518)
}
