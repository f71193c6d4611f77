/*
 * Wraps TextToSpeech so callers can whisper at any time. Before a successful init, only the latest
 * text is kept, and it is spoken once init succeeds. After that, each call cuts off whatever is
 * playing.
 */
package com.galbevex.latam.audio

import android.content.Context
import android.os.Bundle
import android.speech.tts.TextToSpeech
import java.util.Locale

/**
 * Speaks advice quietly in Spanish. Text given before the engine is ready is spoken once it is.
 */
class WhisperTtsEngine(context: Context) {
    private var isReady = false
    /**
     * A newer whisper before init replaces this text. A failed init leaves it unspoken.
     */
    private var pendingText: String? = null
    private lateinit var tts: TextToSpeech

    init {
        tts = TextToSpeech(context) { status ->
            if (status == TextToSpeech.SUCCESS) {
                tts.language = Locale("es")
                isReady = true
                pendingText?.let { speak(it) }
                pendingText = null
            }
        }
    }

    fun whisper(text: String) {
        if (isReady) speak(text) else pendingText = text
    }

    private fun speak(text: String) {
        // A volume of 0.4 on the engine's 0-to-1 scale keeps speech quiet. QUEUE_FLUSH drops
        // earlier advice that is still playing.
        val params = Bundle().apply { putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 0.4f) }
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, params, "whisper")
    }

    fun release() {
        tts.stop()
        tts.shutdown()
    }
}
