/*
 * Keeps one OkHttp WebSocket open to a configurable server, publishes its state as a
 * ConnectionStatus flow, and relays "tactical_update" messages as TacticalData and latency pairs
 * on a shared flow. connect replaces any earlier socket, and each listener drops callbacks from
 * sockets that have since been replaced. A close or failure that disconnect did not request moves
 * the client to RECONNECTING, and after four seconds it calls connect again with the last URL. The
 * retry takes the same lock that connect and disconnect hold. sendTurn and resetSession turn their
 * payloads into JSON with Gson and write them to the current socket.
 */
package com.galbevex.latam.network

import android.util.Log

import com.google.gson.Gson

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

class CopilotWebSocketClient(
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
) {
    private val TAG = "CopilotWebSocket"
    private val gson = Gson()
    
    /**
     * A read timeout of 0 turns the timeout off, so a quiet, long-lived socket is not dropped, and
     * a ping every 10 seconds keeps it alive.
     */
    private val client = OkHttpClient.Builder()
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .pingInterval(10, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    private var activeWebSocket: WebSocket? = null
    /**
     * activeUrl is the URL of activeWebSocket, and connect uses it to spot a repeated request,
     * while currentUrl is the target of connect's default argument and of every retry.
     */
    private var activeUrl: String? = null
    private var currentUrl: String = "ws://192.168.100.93:8080"
    /**
     * Holds at most one pending retry.
     */
    private var reconnectJob: Job? = null
    /**
     * Set by disconnect and cleared by connect, it decides whether a close leads to a retry or to
     * DISCONNECTED.
     */
    private var isIntentionalClose = false

    private val _connectionStatus = MutableStateFlow(ConnectionStatus.DISCONNECTED)
    val connectionStatus: StateFlow<ConnectionStatus> = _connectionStatus.asStateFlow()

    /**
     * There is no replay, so emit suspends only while 16 buffered pairs wait for slow collectors,
     * and events emitted with no subscriber are lost.
     */
    private val _tacticalEvents = MutableSharedFlow<Pair<TacticalData, Long>>(extraBufferCapacity = 16)

    /**
     * Does not reconnect; the new URL is used by the next connect() without an argument or by the
     * next retry.
     */
    fun setServerUrl(url: String) {
        currentUrl = url
    }

    @Synchronized
    fun connect(url: String = currentUrl) {
        // Built first: an address that is not a URL throws here, before any state changes.
        val request = Request.Builder()
            .url(url)
            .build()

        currentUrl = url
        isIntentionalClose = false
        reconnectJob?.cancel()

        // Only CONNECTED on the same URL makes the call a no-op, so calling again while CONNECTING
        // opens a fresh socket.
        if (_connectionStatus.value == ConnectionStatus.CONNECTED && activeWebSocket != null && activeUrl == url) {
            Log.d(TAG, "Ya conectado a $url, ignorando petición repetida")
            return
        }

        _connectionStatus.value = ConnectionStatus.CONNECTING
        Log.d(TAG, "Conectando a WebSocket: $url")

        // The old socket is detached before it is closed with normal code 1000, and any exception
        // from close is swallowed so the new connection still goes ahead.
        val oldWs = activeWebSocket
        activeWebSocket = null
        try { oldWs?.close(1000, "Cambiando socket") } catch (ignored: Exception) {}

        // Callbacks from sockets that have since been replaced are ignored
        val listener = object : WebSocketListener() {
            override fun onOpen(ws: WebSocket, response: Response) {
                // A callback passes when it comes from the current socket or when no socket is
                // current.
                if (activeWebSocket != null && ws != activeWebSocket) return
                Log.d(TAG, "WebSocket conectado exitosamente a $url")
                reconnectJob?.cancel()
                _connectionStatus.value = ConnectionStatus.CONNECTED
            }

            override fun onMessage(ws: WebSocket, text: String) {
                if (activeWebSocket != null && ws != activeWebSocket) return
                try {
                    val msg = gson.fromJson(text, TacticalServerMessage::class.java)
                    // Other message types, or a missing data field, are ignored, and malformed
                    // JSON ends up in the catch below.
                    if (msg.type == "tactical_update" && msg.data != null) {
                        // Emitting on this reader thread keeps updates in their arrival order.
                        scope.launch(start = CoroutineStart.UNDISPATCHED) {
                            _tacticalEvents.emit(Pair(msg.data, msg.latencyMs))
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error parseando mensaje WebSocket: ${e.message}", e)
                }
            }

            override fun onClosing(ws: WebSocket, code: Int, reason: String) {
                if (activeWebSocket != null && ws != activeWebSocket) return
                // Answers the peer's close frame with code 1000 to finish the handshake, and
                // onClosed follows.
                ws.close(1000, null)
            }

            override fun onClosed(ws: WebSocket, code: Int, reason: String) {
                if (activeWebSocket != null && ws != activeWebSocket) return
                Log.d(TAG, "WebSocket cerrado ($code: $reason)")
                // An unrequested close triggers a retry, while a close after disconnect only
                // reports DISCONNECTED.
                if (!isIntentionalClose) {
                    scheduleReconnect()
                } else {
                    _connectionStatus.value = ConnectionStatus.DISCONNECTED
                }
            }

            override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) {
                if (activeWebSocket != null && ws != activeWebSocket) return
                Log.e(TAG, "Fallo de conexión WebSocket: ${t.message}")
                if (!isIntentionalClose) {
                    scheduleReconnect()
                } else {
                    _connectionStatus.value = ConnectionStatus.DISCONNECTED
                }
            }
        }

        // newWebSocket returns at once, and the listener reports the outcome later on OkHttp's
        // threads.
        activeWebSocket = client.newWebSocket(request, listener)
        activeUrl = url
    }

    private fun scheduleReconnect() {
        // Returns if a retry is already pending or if a stop was requested.
        if (reconnectJob?.isActive == true || isIntentionalClose) return

        _connectionStatus.value = ConnectionStatus.RECONNECTING
        reconnectJob = scope.launch {
            // The delay is a fixed 4000 ms with no backoff: a failure at t=0 retries at 4 s, and
            // if that fails too, again at about 8 s.
            delay(4000L)
            // Checked under the lock that disconnect holds, so a stop cannot slip in before connect.
            synchronized(this@CopilotWebSocketClient) {
                if (!isIntentionalClose && _connectionStatus.value != ConnectionStatus.CONNECTED) {
                    Log.d(TAG, "Reintentando conexión a $currentUrl...")
                    // connect cancels this very job, which does no harm because nothing suspends
                    // afterwards, and it leaves isActive false so that a later failure can
                    // schedule a new retry.
                    connect(currentUrl)
                }
            }
        }
    }

    /**
     * Sends nothing and returns false unless the status is CONNECTED and a socket exists, and
     * otherwise returns OkHttp's send result, which is false once the socket is closing or its
     * outgoing queue is full.
     */
    fun sendTurn(speaker: String, text: String): Boolean {
        val ws = activeWebSocket
        if (_connectionStatus.value == ConnectionStatus.CONNECTED && ws != null) {
            val payload = ConversationTurnPayload(speaker = speaker, text = text)
            val jsonString = gson.toJson(payload)
            return ws.send(jsonString)
        } else {
            Log.w(TAG, "No se puede enviar turno: WebSocket no conectado")
            return false
        }
    }

    /**
     * Sends {"type":"reset"} whenever a socket object exists, whatever the status.
     */
    fun resetSession(): Boolean {
        val ws = activeWebSocket ?: return false
        val payload = SessionResetPayload()
        val jsonString = gson.toJson(payload)
        return ws.send(jsonString)
    }

    @Synchronized
    fun disconnect() {
        // The flag is set first so that the old socket's close callbacks, which now pass the guard
        // because activeWebSocket is null, report DISCONNECTED and schedule no retry.
        isIntentionalClose = true
        reconnectJob?.cancel()
        activeWebSocket?.close(1000, "Cierre voluntario del usuario")
        activeWebSocket = null
        _connectionStatus.value = ConnectionStatus.DISCONNECTED
    }

    val tacticalEvents: SharedFlow<Pair<TacticalData, Long>> = _tacticalEvents.asSharedFlow()
}
