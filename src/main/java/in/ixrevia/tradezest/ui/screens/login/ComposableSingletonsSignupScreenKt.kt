/*
 * Keeps two label lambdas as object fields that are created once; each draws one styled Text and
 * takes a RowScope receiver, so it can only be invoked inside a Row-scoped content slot.
 */
package `in`.ixrevia.tradezest.ui.screens.login

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import `in`.ixrevia.tradezest.ui.theme.TradeZestColors

object ComposableSingletonsSignupScreenKt {
  /**
   * Bold text in OnAccent at the default font size.
   */
  internal val createAccountLabel: @Composable RowScope.() -> Unit = {
      Text(text = "Create account", color = TradeZestColors.OnAccent, fontWeight = FontWeight.Bold)
  }

  /**
   * Muted text fixed at 14sp, which stays smaller than the bold label.
   */
  internal val signInLabel: @Composable RowScope.() -> Unit = {
      Text(text = "Already have an account? Sign in", color = TradeZestColors.Muted, fontSize = 14.sp)
  }
}
