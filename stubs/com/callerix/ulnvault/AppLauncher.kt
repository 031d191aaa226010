/*
 * Starts the server in @BeforeClass, before Robolectric builds the application, and passes its URL
 * on through the ulnvault.base_url property. The test draws every window that WindowManagerGlobal
 * lists onto one bitmap, each shifted to its screen offset, and saves it as a PNG. It then walks
 * each semantics root depth-first, printing Text values.
 */
package com.callerix.ulnvault

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.callerix.ulnvault.stub.StubServer
import java.io.File
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start here: the stand-in server on a loopback port, then the app launched as a phone
 * would (UlnvaultApp, then MainActivity) under Robolectric; saves target/screenshots/launch.png and
 * prints the texts on the first screen. Run: mvn test -Dtest=AppLauncher
 * (not matched by surefire's default includes, so `mvn test` skips it).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "+w411dp-h891dp")   // a phone-sized screen
class AppLauncher {
    @get:Rule val rule = createEmptyComposeRule()

    companion object {
        lateinit var server: StubServer

        /** Before Robolectric creates the application, so that its start-up calls reach the stand-in too. */
        @BeforeClass @JvmStatic fun startServer() {
            server = StubServer(0)
            System.setProperty("ulnvault.base_url", server.url)
        }

        @AfterClass @JvmStatic fun stopServer() = server.stop()
    }

    @Test fun launch() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.waitForIdle()
            scenario.onActivity { activity ->
                // every window (the activity's and any dialog over it), drawn in order onto one bitmap
                val root = activity.window.decorView
                val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                val global = Class.forName("android.view.WindowManagerGlobal")
                @Suppress("UNCHECKED_CAST")
                val views = global.getMethod("getWindowViews").invoke(global.getMethod("getInstance").invoke(null)) as List<View>
                for (v in views) {
                    val at = IntArray(2).also { v.getLocationOnScreen(it) }
                    canvas.save(); canvas.translate(at[0].toFloat(), at[1].toFloat()); v.draw(canvas); canvas.restore()
                }
                File("target/screenshots/launch.png").apply { parentFile!!.mkdirs() }
                    .outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("Ulnvault started against ${server.url}; screenshot: target/screenshots/launch.png")
            println("Texts on the first screen:")
            rule.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { printTexts(it) }
        }
    }

    private fun printTexts(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println("  " + it.text) }
        node.children.forEach { printTexts(it) }
    }
}
