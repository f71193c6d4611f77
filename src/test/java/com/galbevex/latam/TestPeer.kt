/*
 * Gives the tests a local WebSocket backend built on MockWebServer. It listens on a random
 * loopback port and answers the first connection with a WebSocket upgrade. Text frames from the
 * app are queued in arrival order for nextMessage. The server side of the latest socket is kept so
 * tests can push messages back. The file also holds shared helpers: a builder for the backend's
 * advice message, a way to hand a created service to whoever binds it, and a loop that pumps the
 * main looper until a condition holds.
 */
package com.galbevex.latam

import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.Closeable
import java.net.InetAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The backend's side of the socket, on 127.0.0.1: records what the app sends. */
class TestPeer : Closeable {
    /**
     * Port 0 picks a free port, which url reads back from server.port.
     */
    private val server = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }
    /**
     * A thread-safe queue, because OkHttp delivers frames on its own threads while tests read on
     * the test thread.
     */
    private val received = LinkedBlockingQueue<String>()
    /**
     * Volatile because onOpen writes it on an OkHttp thread and tests read it on another thread.
     */
    @Volatile private var openSocket: WebSocket? = null
    /** The peer's side of the latest connection; waits until the peer has opened it. */
    val socket: WebSocket get() = openSocket ?: run { waitUntil { openSocket != null }; openSocket!! }
    val url get() = "ws://127.0.0.1:${server.port}"
    val connections get() = server.requestCount

    /**
     * Only one upgrade is queued, and MockWebServer serves each queued response once. A reconnect
     * needs another acceptConnection call.
     */
    init { acceptConnection() }

    fun acceptConnection() = server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) { openSocket = webSocket }
        override fun onMessage(webSocket: WebSocket, text: String) { received.add(text) }
        // Answers the app's close with code 1000, a normal closure, to complete the close
        // handshake.
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
    }))

    /**
     * Returns null if nothing arrives within five seconds, which makes an equality assertion fail.
     */
    fun nextMessage(): String? = received.poll(5, TimeUnit.SECONDS)

    /**
     * Waits through socket until the connection is open.
     */
    fun send(text: String) = socket.send(text)

    override fun close() {
        openSocket?.close(1000, null)
        server.shutdown()
    }
}

/**
 * Builds the message by string template, so cue and whisper must not contain quotes or
 * backslashes. Category, script, author and latency are fixed.
 */
fun tacticalUpdate(trigger: Boolean = true, cue: String = "Objeción de precio", whisper: String = "Habla del valor") =
    """{"type":"tactical_update","data":{"trigger":$trigger,"category":"OBJECION_PRECIO","author_ref":"KLARIC",""" +
        """"cue":"$cue","script":"Entiendo, veamos el valor","whisper_audio":"$whisper"},"latencyMs":42,"success":true}"""

/** The system's part: creates a service and hands it to whoever binds it. */
fun <T : Service> createBindable(serviceClass: Class<T>): T {
    val app = ApplicationProvider.getApplicationContext<Application>()
    // Created but not started. The shadow then returns its binder to any bindService for that
    // component.
    val service = Robolectric.buildService(serviceClass).create().get()
    shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, serviceClass), service.onBind(null))
    return service
}

/** Runs the main looper, as the app's main thread would, until the condition holds. */
fun waitUntil(condition: () -> Boolean) {
    // Tries up to 200 times, 25 ms apart, which is about five seconds of sleep. The main looper is
    // idled before each check so posted work runs first.
    repeat(200) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(25)
    }
    throw AssertionError("condition never held")
}
