/*
 * Hosts the app's Compose UI in one activity. onCreate sets the theme and edge-to-edge mode before
 * the super call. It then passes the application's shared repository and tick client, plus a
 * window size class, to the navigation host. Each time the activity resumes, a coroutine is
 * launched that resumes any pending app-update install.
 */
package `in`.ixrevia.tradezest

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.material3.windowsizeclass.ExperimentalMaterial3WindowSizeClassApi
import androidx.compose.material3.windowsizeclass.calculateWindowSizeClass
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import `in`.ixrevia.tradezest.ui.components.AppUpdate
import `in`.ixrevia.tradezest.ui.navigation.TradeZestNavHost
import `in`.ixrevia.tradezest.ui.theme.TradeZestTheme
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    @OptIn(ExperimentalMaterial3WindowSizeClassApi::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        // Applied before super.onCreate so the theme is in effect when the window is set up.
        setTheme(R.style.Theme_TradeZest)
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // Status-bar icons are always drawn light.
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = false
        }

        // The cast throws ClassCastException if the application object is not a TradeZestApp.
        val app = application as TradeZestApp
        setContent {
            // Computed inside composition, so it updates when the window is resized or rotated.
            val windowSizeClass = calculateWindowSizeClass(activity = this)
            TradeZestTheme {
                TradeZestNavHost(
                    repository = app.repository,
                    tickClient = app.tickClient,
                    windowSizeClass = windowSizeClass,
                )
            }
        }
    }

    // Picks up a pending in-app update install when the activity comes back to the foreground.
    override fun onResume() {
        super.onResume()
        lifecycleScope.launch { AppUpdate.resumePendingInstall(this@MainActivity) }
    }
}
