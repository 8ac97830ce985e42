package `in`.ixrevia.tradezest.ui.screens.login

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import `in`.ixrevia.tradezest.ui.theme.TradeZestColors

/**
 * Holds the screen's two button labels as shared instances, so each recomposition reuses the same
 * lambda instead of allocating a new one.
 */
object `ComposableSingletons$SignupScreenKt` {
  /**
   * The fixed key identifies this group to the composer across recompositions and is reused as the
   * trace key.
   */
  internal val lambda_1: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(-916012425,
      false) { scope: RowScope, composer: Composer, changed: Int ->
    if ((changed and 0x11) == 16 && composer.skipping) {
      // Reached only when the flags show no change and skipping is allowed, so the earlier output
      // is kept.
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(
            -916012425,
            changed,
            -1,
            "in.ixrevia.tradezest.ui.screens.login.ComposableSingletons\$SignupScreenKt.lambda-1.<anonymous> (SignupScreen.kt:119)"
        )
      }
      // Nothing here reads the scope.
      Text(text = "Create account", color = TradeZestColors.onAccent, fontWeight = FontWeight.Bold)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  } as (RowScope, Composer, Int) -> Unit

  internal val lambda_2: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(-102328370,
      false) { scope: RowScope, composer: Composer, changed: Int ->
    if ((changed and 0x11) == 16 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(
            -102328370,
            changed,
            -1,
            "in.ixrevia.tradezest.ui.screens.login.ComposableSingletons\$SignupScreenKt.lambda-2.<anonymous> (SignupScreen.kt:145)"
        )
      }
      Text(text = "Already have an account? Sign in", color = TradeZestColors.muted, fontSize = 14.sp)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  } as (RowScope, Composer, Int) -> Unit
}
