/*
 * Tests the service's audio helpers through a CopilotForegroundService built with Robolectric.
 * Advice arriving over a TestPeer socket must be whispered only when its trigger is set and
 * whispering is on. That includes advice received before the speech engine is ready. The SCO
 * toggle must follow the system broadcast and be undone when the service is destroyed.
 */
package com.galbevex.latam.audio

import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import android.speech.tts.TextToSpeech
import com.galbevex.latam.TestPeer
import com.galbevex.latam.service.CopilotForegroundService
import com.galbevex.latam.tacticalUpdate
import com.galbevex.latam.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class AudioModulesTest {
    private val peer = TestPeer()
    /**
     * The controller is kept so the SCO test can destroy the service and check that its steps are
     * undone.
     */
    private val controller = Robolectric.buildService(CopilotForegroundService::class.java).create()
    private val service = controller.get()

    @After
    fun tearDown() {
        peer.close()
    }

    @Test
    fun triggeredAdviceIsWhisperedUnlessWhisperIsOffOrNoTrigger() {
        // The shadow of the engine the service created, taken before init so the test can fire its
        // listener by hand.
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        service.setServerUrlAndConnect(peer.url)

        // Advice that comes before the speech engine is ready is spoken once it is.
        peer.send(tacticalUpdate(whisper = "Habla del valor"))
        waitUntil { service.latestTactical.value != null }
        // Nothing is spoken yet, because init has not reported.
        assertNull(tts.lastSpokenText)
        // Firing init with SUCCESS speaks the pending text.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals("Habla del valor", tts.lastSpokenText)
        assertEquals(TextToSpeech.QUEUE_FLUSH, tts.queueMode)
        // KEY_PARAM_VOLUME is the key volume, so this reads the volume the engine was given.
        assertEquals(0.4f, ShadowTextToSpeech.getLastParams()!!.getFloat("volume"))

        tts.clearLastSpokenText()
        // With trigger false, the advice is stored but not spoken.
        peer.send(tacticalUpdate(trigger = false, cue = "sin señal", whisper = "no"))
        waitUntil { service.latestTactical.value?.cue == "sin señal" }
        // With whispering off, even triggered advice stays silent, so lastSpokenText is still null
        // after being cleared.
        service.toggleWhisper(false)
        peer.send(tacticalUpdate(cue = "silencio", whisper = "tampoco"))
        waitUntil { service.latestTactical.value?.cue == "silencio" }
        assertNull(tts.lastSpokenText)
    }

    @Test
    fun scoToggleFollowsTheSystemAndReleaseStopsIt() {
        val audio = service.getSystemService(AudioManager::class.java)
        service.bluetoothScoManager.toggleSco()
        assertTrue(audio.isBluetoothScoOn)
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
        // Requesting SCO does not mark it connected. Only the system broadcast does that.
        assertFalse(service.bluetoothScoManager.isScoConnected.value)

        service.sendBroadcast(Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
            .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED))
        // Idling delivers the broadcast to the registered receiver.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(service.bluetoothScoManager.isScoConnected.value)

        // Destroying the service must undo the routing, restore normal mode and reset the flow.
        controller.destroy()
        assertFalse(audio.isBluetoothScoOn)
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
        assertFalse(service.bluetoothScoManager.isScoConnected.value)
    }
}
