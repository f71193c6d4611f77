package com.galbevex.latam.network

import com.google.gson.annotations.SerializedName

/**
 * Mensaje recibido desde el backend central (WebSocket).
 */
data class TacticalServerMessage(
    @SerializedName("type")
    val type: String = "",
    
    @SerializedName("data")
    val data: TacticalData? = null,
    
    @SerializedName("latencyMs")
    val latencyMs: Long = 0,
    
    @SerializedName("success")
    val success: Boolean = false
)
