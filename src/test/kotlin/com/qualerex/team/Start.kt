package com.qualerex.team

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.server.ApiServer

/**
 * The app's start, not a test of anything: MainActivity in its host, Robolectric, against the API
 * stand-in on a free local port. Prints the text the screen shows and saves target/start.png.
 * Run: mvn -B -q test -Dtest=com.qualerex.team.Start
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val server = ApiServer(0).start()
        prepareApp(server.url)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForIdle()
            val root = compose.onRoot(useUnmergedTree = true)
            println("Screen:")
            fun show(node: SemanticsNode) {
                node.config.getOrNull(SemanticsProperties.Text)?.forEach { println("  " + it.text) }
                node.children.forEach(::show)
            }
            show(root.fetchSemanticsNode())
            runCatching {
                val png = File("target/start.png")
                png.outputStream().use { root.captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Screenshot: ${png.absolutePath}")
            }.onFailure { println("No screenshot: $it") }
        }
        server.close()
    }
}
