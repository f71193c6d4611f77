/*
 * Wraps the platform SpeechRecognizer in a restart loop. startListening creates a recognizer and
 * begins a session. The listener's result and error callbacks begin the next session for as long
 * as isListening is still true. Partial hypotheses feed partialText for display, and a final
 * result clears it and hands the top non-blank hypothesis to onRecognized. stopListening clears
 * the flag first, so any callback that follows finds it false and does not restart.
 */
package com.galbevex.latam.audio

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Continuous listening: each final phrase goes to onRecognized and recognition starts again, as
 * it does after an error, until stopListening(). Call it on the main thread.
 */
class SpeechRecognitionManager(
    private val context: Context,
    private val onRecognized: (String) -> Unit
) {
    /**
     * Non-null only between startListening and stopListening.
     */
    private var recognizer: SpeechRecognizer? = null

    private val _isListening = MutableStateFlow(false)
    val isListening: StateFlow<Boolean> = _isListening.asStateFlow()

    /** What has been heard of the phrase in progress. */
    private val _partialText = MutableStateFlow("")
    val partialText: StateFlow<String> = _partialText.asStateFlow()

    /**
     * Asks for free-form dictation in Spanish with partial results, which is what drives
     * onPartialResults. The same intent is reused for every restart.
     */
    private val recognizerIntent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "es")
        .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)

    private val listener = object : RecognitionListener {
        override fun onPartialResults(partialResults: Bundle?) {
            // A bundle with no results leaves the last partial text in place.
            firstResult(partialResults)?.let { _partialText.value = it }
        }

        override fun onResults(results: Bundle?) {
            _partialText.value = ""
            // Only the first, most likely hypothesis is delivered. Blank or missing results are
            // dropped, but listening still restarts.
            firstResult(results)?.takeIf { it.isNotBlank() }?.let(onRecognized)
            listenAgain()
        }

        // Every error code, such as no match, restarts the session while listening is on.
        override fun onError(error: Int) = listenAgain()
        override fun onReadyForSpeech(params: Bundle?) {}
        override fun onBeginningOfSpeech() {}
        override fun onRmsChanged(rmsdB: Float) {}
        override fun onBufferReceived(buffer: ByteArray?) {}
        override fun onEndOfSpeech() {}
        override fun onEvent(eventType: Int, params: Bundle?) {}
    }

    private fun firstResult(results: Bundle?): String? =
        results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()

    private fun listenAgain() {
        // Reuses the current recognizer. After stopListening the flag is false and the recognizer
        // is null, so nothing restarts.
        if (_isListening.value) recognizer?.startListening(recognizerIntent)
    }

    fun startListening() {
        // A second start while listening is ignored, so only one recognizer exists at a time.
        if (_isListening.value) return
        // stopListening destroys the last recognizer, so each start takes a new one.
        val speechRecognizer = SpeechRecognizer.createSpeechRecognizer(context)
        speechRecognizer.setRecognitionListener(listener)
        recognizer = speechRecognizer
        // Set before the session begins, so the first result or error already sees listening on
        // and restarts.
        _isListening.value = true
        speechRecognizer.startListening(recognizerIntent)
    }

    fun stopListening() {
        // Cleared before destroy, so listenAgain refuses to restart from any later callback.
        _isListening.value = false
        _partialText.value = ""
        recognizer?.destroy()
        recognizer = null
    }
}
