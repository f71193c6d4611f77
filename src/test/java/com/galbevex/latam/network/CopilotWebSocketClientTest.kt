/*
 * Tests the WebSocket client against a local TestPeer server, with callbacks driven by
 * Robolectric's main looper. The client shares a scope on Dispatchers.Main with the test, and
 * connect() blocks until the status flow reads CONNECTED. The tests cover message filtering,
 * moving to a second server, rejecting a malformed address, reconnecting after a drop, and an
 * explicit disconnect that must not retry.
 */
package com.galbevex.latam.network

import android.os.Looper
import com.galbevex.latam.TestPeer
import com.galbevex.latam.tacticalUpdate
import com.galbevex.latam.waitUntil
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CopilotWebSocketClientTest {
    private val peer = TestPeer()
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the collector or the client's
     * other work in this scope.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private val client = CopilotWebSocketClient(scope)

    @After
    fun tearDown() {
        // Disconnecting before the peer closes means the server going away afterwards is not seen
        // as a drop, which would otherwise schedule a retry.
        client.disconnect()
        scope.cancel()
        peer.close()
    }

    private fun connect() {
        client.connect(peer.url)
        waitUntil { client.connectionStatus.value == ConnectionStatus.CONNECTED }
    }

    @Test
    fun tacticalUpdateIsEmittedAndOtherTypesIgnored() {
        val events = mutableListOf<Pair<TacticalData, Long>>()
        // The collector is launched before connecting, so it is already collecting when the first
        // messages arrive.
        scope.launch { client.tacticalEvents.collect { events.add(it) } }
        connect()
        // An ack with trigger true and a non-JSON frame are both expected to produce no event and
        // to leave the connection usable for the tactical update that follows.
        peer.send("""{"type":"ack","data":{"trigger":true,"cue":"otro"}}""")
        peer.send("no es json")
        peer.send(tacticalUpdate())
        waitUntil { events.isNotEmpty() }
        // Advancing the looper 200 ms gives any stray event a chance to arrive, so the count of 1
        // really excludes the first two frames.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(1, events.size)
        val (data, latency) = events.single()
        assertEquals("Objeción de precio", data.cue)
        assertEquals("KLARIC", data.authorRef)
        assertEquals("Habla del valor", data.whisperAudio)
        // The second element of the pair is the latency, expected to be 42 for the message built
        // by tacticalUpdate().
        assertEquals(42L, latency)
    }

    @Test
    fun connectToAnotherServerMovesTheSocketThere() {
        connect()
        // use closes the second peer when the block ends, even if an assertion fails.
        TestPeer().use { other ->
            client.connect(other.url)
            waitUntil { other.connections == 1 && client.connectionStatus.value == ConnectionStatus.CONNECTED }
            assertTrue(client.sendTurn("CLIENTE", "hola"))
            // A turn is serialized as a JSON object with type, speaker and text in that order.
            assertEquals("""{"type":"turn","speaker":"CLIENTE","text":"hola"}""", other.nextMessage())
        }
    }

    @Test
    fun anAddressThatIsNotAUrlIsRefusedAndTheOpenSocketStays() {
        connect()
        // The malformed address is rejected by throwing, and the socket that is already open stays
        // in place, so sends still reach the first peer.
        assertThrows(IllegalArgumentException::class.java) { client.connect("hola") }
        assertEquals(ConnectionStatus.CONNECTED, client.connectionStatus.value)
        assertTrue(client.sendTurn("CLIENTE", "sigo aquí"))
        assertEquals("""{"type":"turn","speaker":"CLIENTE","text":"sigo aquí"}""", peer.nextMessage())
    }

    @Test
    fun dropLeadsToReconnectingThenANewConnection() {
        connect()
        peer.acceptConnection()
        // 1001 is the WebSocket going-away close code, which the client must treat as a drop
        // rather than a deliberate disconnect.
        peer.socket.close(1001, "caída")
        waitUntil { client.connectionStatus.value == ConnectionStatus.RECONNECTING }
        // The retry waits 4 s of the main looper's clock.
        waitUntil {
            // Each pass advances the looper one second, so about four passes elapse before the
            // retry connects.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            client.connectionStatus.value == ConnectionStatus.CONNECTED
        }
        // Two connections means the original one plus the retry, both made to the same peer.
        assertEquals(2, peer.connections)
    }

    @Test
    fun disconnectEndsDisconnectedWithNoRetry() {
        connect()
        client.disconnect()
        assertEquals(ConnectionStatus.DISCONNECTED, client.connectionStatus.value)
        // The real-time sleep lets any close callback from the network thread arrive. Idling 5 s
        // then runs past the retry delay, which would expose a retry if one were scheduled.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(ConnectionStatus.DISCONNECTED, client.connectionStatus.value)
        assertEquals(1, peer.connections)
        // With no open socket, sendTurn returns false instead of queuing the turn.
        assertFalse(client.sendTurn("CLIENTE", "hola"))
    }
}
