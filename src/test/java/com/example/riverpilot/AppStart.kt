package com.example.riverpilot

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import com.example.riverpilot.data.AppRepository
import com.example.riverpilot.ui.screenRules
import com.example.riverpilot.ui.startBroker
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.EspDevice

/**
 * Not a test (surefire's test names leave it out): the README's start command,
 * `mvn -B test -Dtest=AppStart`. It starts MainActivity in Robolectric, the app's host here, with
 * the stand-ins of stubs/ up (backend, ESP device, MQTT broker) and the tests' JVM settings, as a
 * new user opens it; prints the texts the screen shows and saves it as target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val repo = AppRepository(app)
    /**
     * Device and broker start when the instance is built, before any rule runs.
     */
    private val device = EspDevice().start()
    private val broker = startBroker()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = screenRules(app, repo, device, compose) {
        // broker.second is the port the broker listens on. The app is pointed at it on loopback.
        runBlocking { repo.saveMqttHost("127.0.0.1"); repo.saveMqttPort("${broker.second}") }
    }

    @Test
    fun start() {
        val hasText = SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)
        // Waits up to 20 s for the first text node, then for idle, so the printed texts are of a
        // settled screen.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText).fetchSemanticsNodes().isNotEmpty() }
        compose.waitForIdle()
        compose.onAllNodes(hasText).fetchSemanticsNodes()
            .flatMap { it.config[SemanticsProperties.Text] }.forEach { println(it.text) }
        val png = File("target/start.png")
        val screen = compose.activity.window.decorView
        val shot = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        // The bitmap takes the decor view's size and is drawn on the UI thread.
        compose.runOnUiThread { screen.draw(Canvas(shot)) }
        png.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${png.absolutePath}")
        broker.first.stopServer()
        device.stop()
    }
}
