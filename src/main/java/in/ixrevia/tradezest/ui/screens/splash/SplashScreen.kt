/*
 * Shows a branded splash while it asks the repository for the latest app version, then either
 * moves on or blocks the user with an update dialog. A one-time effect fetches the version and
 * asks AppUpdate.isNewerThanInstalled whether it is newer. If it is, the effect fills the dialog
 * state; if not, it sets readyToContinue. A second effect watches readyToContinue and passes the
 * Boolean from restoreSession to onDone, so both the no-update path and the Skip button finish
 * there. Install Now runs AppUpdate.installFromUrl in the composition's coroutine scope, feeds its
 * percent progress into a bar, and re-enables the buttons when it returns.
 */
package `in`.ixrevia.tradezest.ui.screens.splash

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import `in`.ixrevia.tradezest.R
import `in`.ixrevia.tradezest.data.api.AppVersionDto
import `in`.ixrevia.tradezest.data.repository.TradeZestRepository
import `in`.ixrevia.tradezest.ui.components.AppUpdate
import `in`.ixrevia.tradezest.ui.theme.TradeZestColors
import `in`.ixrevia.tradezest.ui.theme.TradeZestShapes
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun SplashScreen(
    repository: TradeZestRepository,
    onDone: (Boolean) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Also acts as the dialog switch: while it is null no dialog is composed, and only the version
    // check sets it.
    var updateUrl by remember { mutableStateOf<String?>(null) }
    var updateVersion by remember { mutableStateOf("") }
    var updateMessage by remember { mutableStateOf("A new version of the Android app is available.") }
    // The one flag that leads to onDone; it is set either when the check finds no update or when
    // the user taps Skip.
    var readyToContinue by remember { mutableStateOf(false) }
    var installing by remember { mutableStateOf(false) }
    var installHint by remember { mutableStateOf<String?>(null) }
    // Holds a fraction from 0 to 1 for the bar, while installFromUrl reports percent, so a report
    // of 45 is stored as 0.45.
    var installProgress by remember { mutableFloatStateOf(0f) }

    // Keyed on Unit, so the version check runs once when the splash enters composition and is not
    // repeated on recomposition.
    LaunchedEffect(Unit) {
        var version: AppVersionDto? = null
        // Up to three attempts, pausing between failed ones
        for (attempt in 0 until 3) {
            // getOrNull turns a failed call into null, which moves on to the next attempt; after
            // three failures version stays null.
            version = repository.appVersion().getOrNull()
            if (version != null) break
            // Pauses only between attempts, so the worst case adds two 400 ms waits, not three.
            if (attempt < 2) delay(400)
        }
        // Runs whether or not a version arrived, so even a fast first answer keeps the splash up
        // at least this long.
        delay(200)
        val downloadUrl = version?.downloadUrl.orEmpty()
        // With no version this passes versionCode 0, a null name and an empty URL; a false result
        // sends the user straight on.
        val updateAvailable = AppUpdate.isNewerThanInstalled(
            versionCode = version?.versionCode ?: 0,
            versionName = version?.versionName,
            downloadUrl = downloadUrl
        )
        if (updateAvailable) {
            // Keeps only the text before the first hyphen, so "2.4.1-beta" is shown as "2.4.1"; a
            // name without a hyphen is shown whole.
            updateVersion = version?.versionName.orEmpty().substringBefore('-')
            // A missing or blank server message falls back to the same default text the state
            // started with.
            updateMessage = version?.message?.takeIf { it.isNotBlank() }
                ?: "A new version of the Android app is available."
            // Making this non-null is what makes the dialog below appear.
            updateUrl = downloadUrl
        } else {
            readyToContinue = true
        }
    }

    // Runs again whenever the flag changes. The if skips the first run, when the flag is false,
    // and nothing here sets the flag back to false, so onDone is reached once.
    LaunchedEffect(readyToContinue) {
        if (readyToContinue) onDone(repository.restoreSession())
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(TradeZestColors.Canvas),
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Image(
                painter = painterResource(R.drawable.splash_logo),
                contentDescription = "Trade Zest",
                modifier = Modifier.height(200.dp),
                contentScale = ContentScale.Fit
            )
            Spacer(Modifier.height(12.dp))
            Text(
                text = "Trade Zest",
                color = TradeZestColors.Emerald400,
                fontSize = 28.sp,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = "Trade | Learn | Compete",
                color = TradeZestColors.Tagline,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium
            )
            Spacer(Modifier.height(28.dp))
            // Indeterminate spinner that stays up through the version check and the session
            // restore.
            CircularProgressIndicator(color = TradeZestColors.Emerald400)
        }

        if (updateUrl != null) {
            // The empty onDismissRequest plus both dismiss flags set to false mean Back and taps
            // outside do nothing, so the user must pick Skip or Install Now.
            Dialog(
                onDismissRequest = {},
                properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false)
            ) {
                Column(
                    modifier = Modifier
                        .widthIn(max = 360.dp)
                        .fillMaxWidth()
                        .border(1.dp, TradeZestColors.BorderStrong, TradeZestShapes.Panel)
                        .background(TradeZestColors.Surface, TradeZestShapes.Panel)
                        .padding(horizontal = 20.dp, vertical = 22.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = "Update Available",
                        color = TradeZestColors.Text,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center
                    )
                    if (updateVersion.isNotBlank()) {
                        Spacer(Modifier.height(8.dp))
                        Text(
                            text = updateVersion,
                            color = TradeZestColors.Emerald400,
                            fontSize = 22.sp,
                            fontWeight = FontWeight.SemiBold,
                            textAlign = TextAlign.Center
                        )
                    }
                    Spacer(Modifier.height(10.dp))
                    // Once Install Now sets installHint, it replaces the server message for as
                    // long as the dialog is shown.
                    Text(
                        text = installHint ?: updateMessage,
                        color = TradeZestColors.Muted,
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center
                    )
                    if (installing) {
                        Spacer(Modifier.height(14.dp))
                        LinearProgressIndicator(
                            progress = { installProgress.coerceIn(0f, 1f) },
                            modifier = Modifier.fillMaxWidth(),
                            color = TradeZestColors.Emerald400,
                            trackColor = TradeZestColors.Border
                        )
                    }
                    Spacer(Modifier.height(20.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Sets readyToContinue, which starts the second effect. updateUrl is not
                        // cleared, so the dialog stays composed until onDone leads elsewhere.
                        TextButton(
                            onClick = { readyToContinue = true },
                            modifier = Modifier
                                .weight(1f)
                                .height(44.dp)
                                .border(1.dp, TradeZestColors.Border, TradeZestShapes.Control),
                            enabled = !installing,
                            shape = TradeZestShapes.Control
                        ) { skipLabel() }
                        Button(
                            onClick = {
                                val url = updateUrl ?: return@Button
                                scope.launch {
                                    // Set before the suspending install, so both buttons turn
                                    // disabled at once and a second tap cannot start another
                                    // install.
                                    installing = true
                                    installProgress = 0f
                                    installHint = "Installing…"
                                    // The callback writes Compose state directly, so each progress
                                    // report redraws the bar.
                                    val result = AppUpdate.installFromUrl(context, url) { pct ->
                                        installProgress = pct / 100f
                                    }
                                    // Either way both buttons are enabled again, so the user can
                                    // retry or skip if the installer is cancelled or fails.
                                    if (result.isSuccess) {
                                        installing = false
                                        installHint = "Installing…"
                                    } else {
                                        // On failure the buttons come back and the hint asks the
                                        // user to try again, replacing the server message.
                                        installing = false
                                        installHint = "Update failed. Try Install Now again."
                                    }
                                }
                            },
                            modifier = Modifier
                                .weight(1f)
                                .height(44.dp),
                            enabled = !installing,
                            shape = TradeZestShapes.Control,
                            colors = ButtonDefaults.buttonColors(
                                containerColor = TradeZestColors.Emerald400,
                                contentColor = TradeZestColors.OnAccent
                            )
                        ) {
                            Text(
                                text = if (installing) "Installing…" else "Install Now",
                                fontWeight = FontWeight.SemiBold
                            )
                        }
                    }
                }
            }
        }
    }
}
