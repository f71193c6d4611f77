/*
 * Runs the real MainActivity under Robolectric as a manual harness rather than an assertion test.
 * It grants permissions, types the address from the server.url property, connects, and optionally
 * sends the turn property as a typed turn. It then keeps the main looper running for the seconds
 * property, ten by default. Finally it prints the status shown in the top bar and the service's
 * latest advice, and saves a picture of the window under target.
 */
package com.galbevex.latam

import android.Manifest
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.galbevex.latam.network.ConnectionStatus
import com.galbevex.latam.service.CopilotForegroundService
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start here, with Robolectric as its host (left out of the test run; see README):
 * mvn test -Dtest=AppStart -Dserver.url=ws://127.0.0.1:8765 [-Dturn="es muy caro"] [-Dseconds=10]
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    /**
     * Set by the system rule before the activity starts, so it is the same instance MainActivity
     * binds to.
     */
    private lateinit var service: CopilotForegroundService

    /** The system's part: the service that MainActivity starts and binds, and the user's grants. */
    @get:Rule(order = 0)
    val system = object : ExternalResource() {
        // Order 0 runs this before the compose rule launches MainActivity. The grants therefore
        // exist, and the bind finds the prepared service when onCreate runs.
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<Application>()
            // With both permissions granted, the listening toggle starts directly instead of
            // asking first.
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
            service = createBindable(CopilotForegroundService::class.java)
        }
    }

    @get:Rule(order = 1)
    val screen = createAndroidComposeRule<MainActivity>()

    /**
     * Unlike waitUntil, it has no condition. It drains main-looper tasks every 50 ms for the whole
     * period, so any work posted to the main thread gets time to run.
     */
    private fun runMainLooper(seconds: Long) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    @Test
    fun start() {
        // The server.url property is required, because the typed text comes straight from it.
        screen.onNodeWithText("URL del WebSocket").performTextInput(System.getProperty("server.url"))
        screen.onNodeWithText("Conectar").performClick()
        runMainLooper(2)
        System.getProperty("turn")?.let {
            screen.onNodeWithText("Frase del turno").performTextInput(it)
            screen.onNodeWithText("Enviar turno").performScrollTo().performClick()
        }
        // Defaults to ten seconds. A non-numeric value throws NumberFormatException.
        runMainLooper(System.getProperty("seconds", "10").toLong())

        // Picks the first status whose name appears as whole text on screen, so CONNECTED does not
        // match DISCONNECTED. first throws if no status is shown.
        val status = ConnectionStatus.values().first { screen.onAllNodesWithText(it.name).fetchSemanticsNodes().isNotEmpty() }
        println("Top bar: $status")
        println("Last advice: ${service.latestTactical.value ?: "none yet"}")
        val decorView = screen.activity.window.decorView
        // NATIVE graphics mode lets the view really render into this bitmap.
        val bitmap = Bitmap.createBitmap(decorView.width, decorView.height, Bitmap.Config.ARGB_8888)
        decorView.draw(Canvas(bitmap))
        File("target/app-start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved to target/app-start.png")
    }
}
