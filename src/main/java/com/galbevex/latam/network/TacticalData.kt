package com.galbevex.latam.network

import com.google.gson.annotations.SerializedName

/**
 * Resumen táctico emitido por el backend.
 */
data class TacticalData(
    @SerializedName("trigger")
    val trigger: Boolean = false,
    
    @SerializedName("category")
    val category: String? = null,
    
    @SerializedName("author_ref")
    val authorRef: String? = null,
    
    @SerializedName("cue")
    val cue: String? = null,
    
    @SerializedName("script")
    val script: String? = null,
    
    @SerializedName("whisper_audio")
    val whisperAudio: String? = null,
    
    @SerializedName("error")
    val error: String? = null
)
