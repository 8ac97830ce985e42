package `in`.ixrevia.tradezest

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import java.io.File
import android.os.Looper
import java.time.Duration
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start of the app on this machine (README: `mvn -B -q test -Dtest=StartApp`; not part of the
 * test run). Robolectric hosts MainActivity; TestTradeZestApp starts the backend stand-in in this
 * JVM. It waits for the first screen a new user sees (login), prints the texts on it, saves a
 * screenshot and stops the stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun start() {
        TestBackend.reset()
        ActivityScenario.launch(MainActivity::class.java)
        // The login tagline's shine loops for ever, so the clock is stepped by hand.
        rule.mainClock.autoAdvance = false
        rule.waitUntil(30_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            rule.mainClock.advanceTimeByFrame()
            rule.onAllNodesWithText("Sign in").fetchSemanticsNodes().isNotEmpty()
        }
        rule.mainClock.advanceTimeBy(2_000) // lets the splash-to-login transition finish
        val root = rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()
        println("On screen:")
        texts(root).forEach { println("  $it") }
        val view = (root.root as ViewRootForTest).view.rootView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screenshots/start.png").apply { parentFile!!.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
        TestBackend.server.stop()
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.EditableText)?.text.let { listOfNotNull(it) } +
            node.children.flatMap { texts(it) }
}
