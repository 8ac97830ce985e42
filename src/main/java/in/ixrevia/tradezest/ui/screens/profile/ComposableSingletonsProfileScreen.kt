/*
 * Keeps profile-screen composable lambdas in one singleton, so each is built once and the same
 * instance is passed on every composition: two RowScope text labels and three fixed-size glyph
 * icons.
 */
package `in`.ixrevia.tradezest.ui.screens.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsProfileScreen {

    /**
     * The RowScope receiver lets this fill a row-shaped content slot directly.
     */
    internal val updatePasswordLabel: @Composable RowScope.() -> Unit = {

					Text(text = "Update password", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
				}

    internal val signOutLabel: @Composable RowScope.() -> Unit = {

					Text(text = "Sign out", fontSize = 14.sp, fontWeight = FontWeight.Medium)
				}

    internal val xIcon: @Composable () -> Unit = { XGlyph(Modifier.size(20.dp)) }

    internal val instagramIcon: @Composable () -> Unit = { InstagramGlyph(Modifier.size(20.dp)) }

    /**
     * Sized 22.dp, two more than the other glyphs.
     */
    internal val whatsAppIcon: @Composable () -> Unit = { WhatsAppGlyph(Modifier.size(22.dp)) }
}
