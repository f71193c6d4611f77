/*
 * The JSON message that sends one conversation turn, tagged with type "turn".
 */
package com.galbevex.latam.network

import com.google.gson.annotations.SerializedName

data class ConversationTurnPayload(
    @SerializedName("type")
    val type: String = "turn",
    @SerializedName("speaker")
    val speaker: String,
    @SerializedName("text")
    val text: String
)
