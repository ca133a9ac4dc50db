/*
 * The start: runs the app under Robolectric, its host here. Installs the keystore stand-in,
 * starts the backend replacement on the URL the app's setting names, launches MainActivity,
 * waits until the first screen is idle, writes a PNG of the window to target/start.png and
 * prints its path and the texts on the screen. Run by the README's start command.
 */
package lat.level.vpn.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import lat.level.vpn.App
import lat.level.vpn.MainActivity
import lat.level.vpn.R
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun start() {
        AndroidKeyStoreStub.install()
        val backend = Backend(ApplicationProvider.getApplicationContext<App>().getString(R.string.api_base_url))
        backend.start()
        try {
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                rule.waitForIdle()
                // app info arrives over the network; give it a moment, then settle again
                Thread.sleep(1_000)
                rule.waitForIdle()
                val out = File("target/start.png").absoluteFile
                scenario.onActivity { activity ->
                    val view = activity.window.decorView
                    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(bitmap))
                    out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                }
                println("screen: $out")
                texts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("  $it") }
            }
        } finally {
            backend.shutdown()
        }
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.children.flatMap(::texts)
}
