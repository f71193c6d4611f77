/*
 * Puts the audio system into communication mode and routes it to a Bluetooth SCO link when toggled
 * on, and reverses those steps when toggled off or released. A receiver registered at construction
 * publishes the system's SCO audio state into isScoConnected. That flow can therefore stay false
 * after a request if no headset connects. Call release once when done, because it unregisters that
 * receiver.
 */
package com.galbevex.latam.audio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import androidx.core.content.ContextCompat
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Routes call audio to a Bluetooth headset (SCO) on the user's toggle. isScoConnected follows
 * the state that the system broadcasts, not the request.
 */
@Suppress("DEPRECATION")
class BluetoothScoManager(private val context: Context) {
    private val audioManager = context.getSystemService(AudioManager::class.java)
    /**
     * Records what the user asked for. This decides which way the toggle goes, whether or not the
     * link actually came up.
     */
    private var isScoRequested = false

    private val _isScoConnected = MutableStateFlow(false)
    val isScoConnected: StateFlow<Boolean> = _isScoConnected.asStateFlow()

    private val scoReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A missing extra falls back to the error state, which counts as not connected.
            val state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_ERROR)
            _isScoConnected.value = state == AudioManager.SCO_AUDIO_STATE_CONNECTED
        }
    }

    init {
        ContextCompat.registerReceiver(
            context, scoReceiver, IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED),
            ContextCompat.RECEIVER_EXPORTED
        )
    }

    fun toggleSco() {
        if (isScoRequested) stopSco() else startSco()
    }

    /**
     * The mode is set before SCO starts, and stopSco undoes the same steps in reverse order.
     */
    private fun startSco() {
        isScoRequested = true
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        audioManager.startBluetoothSco()
        audioManager.isBluetoothScoOn = true
    }

    private fun stopSco() {
        isScoRequested = false
        audioManager.isBluetoothScoOn = false
        audioManager.stopBluetoothSco()
        audioManager.mode = AudioManager.MODE_NORMAL
    }

    /**
     * Call it only once: unregisterReceiver throws if the receiver is no longer registered.
     */
    fun release() {
        if (isScoRequested) stopSco()
        context.unregisterReceiver(scoReceiver)
        // Reset by hand, because no more broadcasts reach this object after unregistering.
        _isScoConnected.value = false
    }
}
