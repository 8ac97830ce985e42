/*
 * Tests AppUpdate's version check and its install flow. The check is a pure function of version
 * code, name and download URL compared with BuildConfig. The install test serves an APK and then a
 * 404 from a MockWebServer, builds an activity with Robolectric and switches the package manager's
 * install permission. It follows the flow: download with progress, open the unknown-sources
 * settings screen, resume to hand the APK to the installer once, and fail on a missing file.
 */
package `in`.ixrevia.tradezest.ui.login

import android.content.Intent
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import `in`.ixrevia.tradezest.BuildConfig
import `in`.ixrevia.tradezest.ui.components.AppUpdate
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class AppUpdateTest {
    @Test
    fun updateOnlyForAHigherVersionCodeWithADownloadUrl() {
        val url = "https://localhost/app.apk"
        // A higher version code with a download URL counts as an update.
        assertTrue(AppUpdate.isNewerThanInstalled(BuildConfig.VERSION_CODE + 1, "9.0.0", url))
        // The installed code itself is not newer.
        assertFalse(AppUpdate.isNewerThanInstalled(BuildConfig.VERSION_CODE, BuildConfig.VERSION_NAME, url))
        // Without a URL, even a higher code gives no update.
        assertFalse(AppUpdate.isNewerThanInstalled(BuildConfig.VERSION_CODE + 1, "9.0.0", ""))
        assertFalse(AppUpdate.isNewerThanInstalled(0, null, ""))
    }

    // Without the install permission the APK waits while the settings screen opens; coming back
    // with the permission hands it to the installer through the FileProvider.
    @Test
    fun installWaitsForPermissionThenResumes() = runBlocking {
        // Responses are served in order: first 40,000 zero bytes as the APK, then a 404 for the
        // second request.
        val server = MockWebServer()
        server.enqueue(MockResponse().setBody(Buffer().write(ByteArray(40_000))))
        server.enqueue(MockResponse().setResponseCode(404))
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val app = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
        // Starts without permission to install packages.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(false)
        val progress = mutableListOf<Int>()

        // The download succeeds even though the install has to wait; the progress callback ends at
        // 100.
        assertTrue(AppUpdate.installFromUrl(activity, server.url("/app.apk").toString()) { progress += it }.isSuccess)
        assertEquals(100, progress.last())
        // Without permission, the unknown-app-sources settings screen is opened first.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, app.nextStartedActivity.action)

        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        // With permission granted, resuming hands the saved APK to the installer through the
        // FileProvider content URI.
        AppUpdate.resumePendingInstall(activity)
        val install = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("content://in.ixrevia.tradezest.fileprovider/updates/update.apk", install.data.toString())
        // A second resume finds nothing pending and starts no activity.
        AppUpdate.resumePendingInstall(activity)
        assertNull(app.nextStartedActivity)

        // A 404 download ends as a failed Result.
        assertTrue(AppUpdate.installFromUrl(activity, server.url("/missing.apk").toString()) {}.isFailure)
        server.shutdown()
    }
}
