/*
 * The JSON message that asks the server to reset the session.
 */
package com.galbevex.latam.network

import com.google.gson.annotations.SerializedName

data class SessionResetPayload(
    @SerializedName("type")
    val type: String = "reset"
)
