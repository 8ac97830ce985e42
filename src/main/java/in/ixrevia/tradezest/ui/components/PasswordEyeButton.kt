/*
 * Renders a 44dp icon button whose icon and spoken description flip with the visible flag. Tapping
 * only calls onToggle, so the caller must change its own state for the icon to change.
 */
package `in`.ixrevia.tradezest.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import `in`.ixrevia.tradezest.ui.theme.TradeZestColors

/** Eye toggle that reveals/hides a password field. Pure UI; the caller owns visibility state. */
@Composable
fun PasswordEyeButton(visible: Boolean, onToggle: () -> Unit) {
    IconButton(onClick = onToggle, modifier = Modifier.size(44.dp)) {
        // When visible, the crossed-out eye offers to hide the password.
        Icon(
            imageVector = if (visible) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
            contentDescription = if (visible) "Hide password" else "View password",
            tint = TradeZestColors.Muted,
        )
    }
}
