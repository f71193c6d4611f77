/*
 * Drives MainActivity end to end under Robolectric against a local WebSocket peer. A rule ordered
 * before the compose rule creates the service that the activity binds to. Each test acts only
 * through on-screen text, then checks the UI, what the peer received or what the service holds.
 * The tests cover the five cards and the foreground notification, connecting, turns and resets,
 * advice from the peer, the overlay permission path, and listening with recognizer callbacks fired
 * by hand. The peer is closed after every test.
 */
package com.galbevex.latam

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import android.provider.Settings
import android.speech.SpeechRecognizer
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.galbevex.latam.network.ConnectionStatus
import com.galbevex.latam.service.CopilotForegroundService
import com.galbevex.latam.service.OverlayHudService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var service: CopilotForegroundService
    /**
     * JUnit creates a new instance for each test method, so each test gets its own server.
     */
    private val peer = TestPeer()

    /** The system's part: it creates the services that the app starts and binds. */
    @get:Rule(order = 0)
    val system = object : ExternalResource() {
        // Runs before the activity starts, so its bindService is answered with this service's
        // binder.
        override fun before() {
            service = createBindable(CopilotForegroundService::class.java)
        }
    }

    @get:Rule(order = 1)
    val screen = createAndroidComposeRule<MainActivity>()

    @After
    fun tearDown() = peer.close()

    /**
     * Types the peer's address, then pumps the main looper until the service's client reports
     * CONNECTED.
     */
    private fun connect() {
        screen.onNodeWithText("URL del WebSocket").performTextInput(peer.url)
        screen.onNodeWithText("Conectar").performClick()
        waitUntil { service.webSocketClient.connectionStatus.value == ConnectionStatus.CONNECTED }
    }

    private fun notificationText(notification: Notification) =
        notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    @Test
    fun opensTheFivePanelsAndTheServiceNotification() {
        // Checks the theme declared for the application, not the Compose theme.
        assertEquals(R.style.Theme_GalbeVex, screen.activity.applicationInfo.theme)
        listOf("Conexión al backend", "Controles", "Escucha continua", "Última respuesta táctica", "Simulador de turnos")
            .forEach { screen.onNodeWithText(it).assertExists() }
        screen.onNodeWithText("DISCONNECTED").assertExists()
        // nextStartedService returns the earliest recorded start, which is the one made in
        // onCreate.
        assertEquals(CopilotForegroundService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        // The notification the service passed to startForeground.
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("Servicio de análisis en tiempo real listo", notificationText(notification))
        val channel = app.getSystemService(NotificationManager::class.java).getNotificationChannel(notification.channelId)
        assertEquals(app.getString(R.string.channel_name), channel.name)
    }

    @Test
    fun typedUrlConnectsAndTheTopBarShowsIt() {
        connect()
        screen.onNodeWithText("CONNECTED").assertExists()
    }

    @Test
    fun turnAndResetReachThePeerButABlankTurnDoesNot() {
        connect()
        // Scrolls first so the chip is on screen before the click.
        screen.onNodeWithText("VENDEDOR").performScrollTo().performClick()
        screen.onNodeWithText("Frase del turno").performTextInput("Le ofrezco 12 cuotas")
        screen.onNodeWithText("Enviar turno").performScrollTo().performClick()
        // The peer receives the turn as JSON carrying the chosen speaker and the typed text.
        // nextMessage waits up to five seconds.
        assertEquals("""{"type":"turn","speaker":"VENDEDOR","text":"Le ofrezco 12 cuotas"}""", peer.nextMessage())

        screen.onNodeWithText("Frase del turno").performTextInput("   ")
        // Text of only spaces leaves the button disabled. The click sends nothing, so the next
        // message the peer sees must be the reset.
        screen.onNodeWithText("Enviar turno").assertIsNotEnabled().performClick()
        screen.onNodeWithText("Reiniciar sesión").performScrollTo().performClick()
        assertEquals("""{"type":"reset"}""", peer.nextMessage())
    }

    @Test
    fun adviceFromThePeerShowsOnScreenAndInTheNotification() {
        connect()
        // tacticalUpdate builds a message with latencyMs 42, which the notification text then
        // shows as 42ms.
        peer.send(tacticalUpdate(cue = "Objeción de precio"))
        waitUntil { service.latestTactical.value != null }
        screen.onNodeWithText("Objeción de precio").assertExists()
        screen.onNodeWithText("\"Entiendo, veamos el valor\"").assertExists()
        // Reads the notification posted under id 1001, which is separate from the foreground one.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1001)
        assertEquals("Alerta: Objeción de precio (42ms)", notificationText(notification))
    }

    @Test
    fun hudToggleAsksForThePermissionThenStartsAndStopsTheHud() {
        // Without the overlay grant, a tap must show the hint toast and open the settings page
        // instead of starting the HUD.
        ShadowSettings.setCanDrawOverlays(false)
        screen.onNodeWithText("HUD flotante").performClick()
        assertEquals(app.getString(R.string.overlay_permission_hint), ShadowToast.getTextOfLatestToast())
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).nextStartedActivity.action)

        ShadowSettings.setCanDrawOverlays(true)
        // Registers an OverlayHudService instance for binding before the toggle is tapped with the
        // grant in place.
        createBindable(OverlayHudService::class.java)
        screen.onNodeWithText("HUD flotante").performClick().assertIsOn()
        assertTrue(service.isOverlayActive.value)
        screen.onNodeWithText("HUD flotante").performClick().assertIsOff()
        // Turning the HUD off is confirmed by the stop request recorded for the overlay service.
        assertEquals(OverlayHudService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun listeningShowsPartialSpeechAndSendsEachPhraseAsAClientTurn() {
        // Granted first, so the tap starts listening instead of launching the permission request.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        connect()
        screen.onNodeWithText("Iniciar escucha").performScrollTo().performClick()
        // The shadow of the recognizer that startListening just created. The test fires its
        // callbacks by hand.
        val recognizer = Shadow.extract<ShadowSpeechRecognizer>(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        fun heard(text: String) = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) }

        recognizer.triggerOnPartialResults(heard("es muy"))
        screen.onNodeWithText("es muy").assertExists()
        // A final result is sent to the peer as a CLIENTE turn.
        recognizer.triggerOnResults(heard("es muy caro"))
        assertEquals("""{"type":"turn","speaker":"CLIENTE","text":"es muy caro"}""", peer.nextMessage())
        // A no-match error must not end listening, because the manager restarts on the same
        // recognizer.
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        assertTrue(service.speechManager.isListening.value)

        screen.onNodeWithText("Detener escucha").performScrollTo().performClick()
        assertFalse(service.speechManager.isListening.value)
        // Stopping destroys the recognizer rather than only pausing it.
        assertTrue(recognizer.isDestroyed)
    }
}
