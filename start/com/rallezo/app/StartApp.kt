// The start run (README): `mvn -B test -Pstart`. Starts the backend stand-in, points the app at it,
// launches MainActivity under Robolectric as Android would, lets it reach Home, prints the visible texts
// and leaves a screenshot in target/rallezo-start.png. Kept out of the default test run.
package com.rallezo.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import com.rallezo.app.ui.uiText
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * NATIVE graphics lets view.draw put real pixels into the bitmap. The qualifiers fix the screen at
 * 400×800 dp.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class StartApp {
    /**
     * Set up when the instance is constructed, which happens before the rule launches
     * MainActivity, so the app's first load reaches this backend.
     */
    private val backend = RobolectricHost.startBackend()

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun run() {
        // Granted before waiting, while the services are still starting.
        RobolectricHost.grantNotifications()
        println("Backend stand-in: ${backend.baseUrl}")
        // Polls for up to 30 s. Each poll delivers the service starts the app has requested, and
        // waiting ends once the country search text shows in either Russian or English.
        compose.waitUntil(30_000) {
            RobolectricHost.pumpServices()
            compose.onAllNodesWithText(uiText("ru").searchCountries).fetchSemanticsNodes().isNotEmpty() ||
                compose.onAllNodesWithText(uiText("en").searchCountries).fetchSemanticsNodes().isNotEmpty()
        }
        println("Visible texts:")
        visibleTexts(compose.onRoot().fetchSemanticsNode()).forEach { println("  $it") }
        // The bitmap is sized from the decor view and drawn on the UI thread.
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        compose.activity.runOnUiThread { view.draw(Canvas(bitmap)) }
        val file = File("target/rallezo-start.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
        backend.close()
    }

    /**
     * Walks the semantics tree depth-first, collecting each node's text entries, then its editable
     * text, then the texts of its children.
     */
    private fun visibleTexts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.EditableText)?.text.let { listOfNotNull(it) } +
            node.children.flatMap { visibleTexts(it) }
}
