/*
 * Keeps the copilot running under a persistent foreground notification and wires four helpers
 * together: speech recognition, a WebSocket client, whisper audio playback and a floating overlay.
 * Each phrase the microphone recognizes is sent over the socket as a client turn. Each tactical
 * event that comes back is stored in latestTactical, and when its trigger flag is set it is pushed
 * to the bound overlay, optionally spoken, and shown in the notification. Callers reach the
 * instance through LocalBinder and must call setServerUrlAndConnect before any events arrive.
 * onDestroy releases everything and cancels the shared scope last.
 */
package com.galbevex.latam.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.os.Binder
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import com.galbevex.latam.MainActivity
import com.galbevex.latam.R
import com.galbevex.latam.audio.BluetoothScoManager
import com.galbevex.latam.audio.SpeechRecognitionManager
import com.galbevex.latam.audio.WhisperTtsEngine
import com.galbevex.latam.network.CopilotWebSocketClient
import com.galbevex.latam.network.TacticalData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Foreground Service maestro que mantiene vivo al Copilot en segundo plano.
 * Gestiona WebSockets, grabación de micrófono y servicio de burbuja flotante.
 */
class CopilotForegroundService : Service() {
    private val TAG = "CopilotForegroundSvc"
    /**
     * startForeground and updateNotification share this ID, so each update replaces the single
     * foreground notification instead of adding another one.
     */
    private val NOTIFICATION_ID = 1001
    private val CHANNEL_ID = "sales_copilot_service_channel"

    /**
     * The Main dispatcher keeps event collection and StateFlow writes on the same thread as the
     * binder callbacks. SupervisorJob stops one failed child from cancelling the rest, and
     * onDestroy cancels the whole scope.
     */
    private val serviceScope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    private val _isOverlayActive = MutableStateFlow(false)
    val isOverlayActive: StateFlow<Boolean> = _isOverlayActive.asStateFlow()

    /**
     * Whisper playback starts enabled; toggleWhisper only flips this flag, which is read again for
     * each triggered event.
     */
    private val _isWhisperEnabled = MutableStateFlow(true)
    val isWhisperEnabled: StateFlow<Boolean> = _isWhisperEnabled.asStateFlow()

    /**
     * Holds the last event received, whether or not its trigger flag was set.
     */
    private val _latestTactical = MutableStateFlow<TacticalData?>(null)
    val latestTactical: StateFlow<TacticalData?> = _latestTactical.asStateFlow()

    // Módulos integrados:
    lateinit var bluetoothScoManager: BluetoothScoManager
    /**
     * Assigned in onCreate; calling toggleListening before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var speechManager: SpeechRecognitionManager
    lateinit var whisperTtsEngine: WhisperTtsEngine
    /**
     * Built at construction time with serviceScope, so serviceScope must stay declared above this
     * line because properties initialize in order.
     */
    val webSocketClient = CopilotWebSocketClient(serviceScope)

    // Overlay binding:
    private var isOverlayBound = false
    /**
     * Stays null until onServiceConnected runs, so triggered events that arrive earlier skip the
     * overlay update.
     */
    private var overlayService: OverlayHudService? = null

    inner class LocalBinder : Binder() {
        fun getService(): CopilotForegroundService = this@CopilotForegroundService
    }

    private val binder = LocalBinder()

    override fun onBind(intent: Intent?): IBinder {
        return binder
    }

    override fun onCreate() {
        super.onCreate()
        
        // 1. Arrancamos las notificaciones en primer plano
        createNotificationChannel()
        // The notification is posted before the helpers are created, so the service is in the
        // foreground as early as possible.
        startForeground(NOTIFICATION_ID, buildNotification("Servicio de análisis en tiempo real listo"))

        // 2. Inicializamos módulos satélites
        bluetoothScoManager = BluetoothScoManager(this)
        whisperTtsEngine = WhisperTtsEngine(this)
        // The callback runs once per recognized phrase and always labels it with speaker
        // "CLIENTE".
        speechManager = SpeechRecognitionManager(this) { recognizedText ->
            // Cada vez que el micrófono nativo reconoce una frase del cliente, se envía por WS
            Log.d(TAG, "Voz capturada por micrófono nativo: \"$recognizedText\"")
            webSocketClient.sendTurn(speaker = "CLIENTE", text = recognizedText)
        }
        
        // 3. Escuchamos cambios tácticos del WebSocket
        listenToTacticalEvents()
    }

    private fun listenToTacticalEvents() {
        serviceScope.launch {
            webSocketClient.tacticalEvents.collect { event ->
                val (data, latency) = event
                Log.d(TAG, "Nuevo evento táctico recibido (${latency}ms): trigger=${data.trigger}")
                
                _latestTactical.value = data
                
                // Only triggered events cause side effects. With cue "precio" and latency 120, the
                // notification reads "Alerta: precio (120ms)"; a null cue is printed as "null".
                if (data.trigger) {
                    // A) Pinta la burbuja
                    overlayService?.updateTacticalSignal(data)
                    
                    // B) Reproduce Whisper dorado (solo si no está muteado por el usuario)
                    if (_isWhisperEnabled.value && !data.whisperAudio.isNullOrBlank()) {
                        whisperTtsEngine.whisper(data.whisperAudio)
                    }
                    
                    // C) Notifica en el sistema
                    updateNotification("Alerta: ${data.cue} (${latency}ms)")
                }
            }
        }
    }

    /**
     * Arranca la burbuja flotante sobre otras apps.
     */
    fun startOverlay() {
        if (!_isOverlayActive.value) {
            val intent = Intent(this, OverlayHudService::class.java)
            // startService keeps the HUD alive apart from the binding, while bindService returns
            // its instance. The active flag turns true only when the connection callback arrives.
            startService(intent)
            bindService(intent, overlayConnection, BIND_AUTO_CREATE)
        }
    }

    /**
     * Detiene la burbuja flotante.
     */
    fun stopOverlay() {
        if (_isOverlayActive.value) {
            if (isOverlayBound) {
                // The HUD is unbound before stopService because a service that is both started and
                // bound only stops once both conditions are cleared.
                unbindService(overlayConnection)
                isOverlayBound = false
            }
            stopService(Intent(this, OverlayHudService::class.java))
            _isOverlayActive.value = false
            overlayService = null
        }
    }

    /**
     * Alterna el estado de la burbuja (On/Off).
     */
    fun toggleOverlay() {
        if (_isOverlayActive.value) {
            stopOverlay()
        } else {
            startOverlay()
        }
    }

    /**
     * Alterna el audio Whisper.
     */
    fun toggleWhisper(enabled: Boolean) {
        _isWhisperEnabled.value = enabled
    }

    /**
     * Inicia o pausa el micrófono nativo.
     */
    fun toggleListening() {
        if (speechManager.isListening.value) {
            speechManager.stopListening()
        } else {
            speechManager.startListening()
        }
    }

    /**
     * Provee la conexión WS de forma transparente.
     */
    fun setServerUrlAndConnect(url: String) {
        // Until this runs, the collector started in onCreate receives nothing.
        webSocketClient.connect(url)
    }

    // Conexión con el HUD superior
    private val overlayConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName?, binder: IBinder?) {
            val hudBinder = binder as? OverlayHudService.LocalBinder
            overlayService = hudBinder?.getService()
            // Sends the HUD's own close request through stopOverlay, so unbinding, stopping and
            // resetting the state happen together.
            overlayService?.onCloseRequested = { stopOverlay() }
            isOverlayBound = true
            _isOverlayActive.value = true
            Log.d(TAG, "Conectado al OverlayHudService")
        }

        // Android calls this when the HUD is lost unexpectedly, so the state is reset here without
        // unbinding.
        override fun onServiceDisconnected(className: ComponentName?) {
            overlayService = null
            isOverlayBound = false
            _isOverlayActive.value = false
        }
    }

    private fun createNotificationChannel() {
        val name = getString(R.string.channel_name)
        val descriptionText = getString(R.string.channel_description)
        // Low importance keeps the frequent alert updates silent.
        val importance = NotificationManager.IMPORTANCE_LOW
        val channel = NotificationChannel(CHANNEL_ID, name, importance).apply {
            description = descriptionText
            setShowBadge(false)
        }
        val notificationManager: NotificationManager =
            getSystemService(NotificationManager::class.java)
        notificationManager.createNotificationChannel(channel)
    }

    private fun buildNotification(statusText: String): Notification {
        val intent = Intent(this, MainActivity::class.java)
        // FLAG_IMMUTABLE is required on newer Android targets, and FLAG_UPDATE_CURRENT lets the
        // intent with request code 0 be reused each time the notification is rebuilt.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Sales Copilot Latam")
            .setContentText(statusText)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    private fun updateNotification(text: String) {
        val manager = getSystemService(NotificationManager::class.java)
        manager.notify(NOTIFICATION_ID, buildNotification(text))
    }

    override fun onDestroy() {
        super.onDestroy()
        // The overlay is unbound first and the helpers are released next. The scope is cancelled
        // last, so the collector and the socket are stopped only after disconnect has been
        // requested.
        stopOverlay()
        speechManager.stopListening()
        bluetoothScoManager.release()
        whisperTtsEngine.release()
        webSocketClient.disconnect()
        serviceScope.cancel()
    }
}
