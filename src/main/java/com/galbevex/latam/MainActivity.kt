/*
 * Hosts the copilot's screen. On creation it asks for the notification permission where the
 * platform requires it, then starts CopilotForegroundService as a foreground service and binds to
 * it. Nothing is drawn until the binder delivers the service instance. CopilotScreen then collects
 * the service's state flows and passes them, with callbacks, to HomeScreen, so every user action
 * goes back into the service. The overlay and microphone actions check their permission first, and
 * onDestroy undoes the bind made in onCreate.
 */
package com.galbevex.latam

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.provider.Settings
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.core.content.ContextCompat
import com.galbevex.latam.service.CopilotForegroundService
import com.galbevex.latam.ui.HomeScreen

/**
 * Starts and binds CopilotForegroundService and shows HomeScreen fed from its state.
 */
class MainActivity : ComponentActivity() {
    /**
     * Held as Compose state, so setContent recomposes when the binding arrives or drops. Null
     * means not bound, and the screen is then empty.
     */
    private var copilotService by mutableStateOf<CopilotForegroundService?>(null)

    /**
     * ServiceConnection callbacks run on the main thread. A binder that is not the service's
     * LocalBinder leaves copilotService null.
     */
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            copilotService = (binder as? CopilotForegroundService.LocalBinder)?.getService()
        }

        // Called when the connection to the service is lost. Clearing the field removes the screen
        // until the service connects again.
        override fun onServiceDisconnected(name: ComponentName?) {
            copilotService = null
        }
    }

    // Listening starts once the user grants the microphone.
    private val microphonePermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) copilotService?.toggleListening()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // POST_NOTIFICATIONS is a runtime permission only from API 33 on, so older devices skip
        // the check. The answer is not awaited, and the service starts whatever the user chooses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !isGranted(Manifest.permission.POST_NOTIFICATIONS)) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        }
        // One intent both starts and binds the service. BIND_AUTO_CREATE lets the bind create the
        // service if the start has not created it yet.
        val intent = Intent(this, CopilotForegroundService::class.java)
        ContextCompat.startForegroundService(this, intent)
        bindService(intent, serviceConnection, BIND_AUTO_CREATE)
        setContent {
            MaterialTheme(colorScheme = darkColorScheme()) {
                // The screen's dark cards take light text.
                CompositionLocalProvider(LocalContentColor provides Color.White) {
                    // Until onServiceConnected sets the field, nothing is composed inside the
                    // theme.
                    copilotService?.let { CopilotScreen(it) }
                }
            }
        }
    }

    @Composable
    private fun CopilotScreen(service: CopilotForegroundService) {
        // Each collectAsState subscribes to one flow of the service or its helpers and recomposes
        // HomeScreen on every new value.
        val connectionStatus by service.webSocketClient.connectionStatus.collectAsState()
        val isOverlayActive by service.isOverlayActive.collectAsState()
        val isWhisperEnabled by service.isWhisperEnabled.collectAsState()
        val isScoConnected by service.bluetoothScoManager.isScoConnected.collectAsState()
        val isListening by service.speechManager.isListening.collectAsState()
        val liveSpokenText by service.speechManager.partialText.collectAsState()
        val latestTactical by service.latestTactical.collectAsState()
        // The typed address lives only in this screen and survives configuration changes. The
        // service receives it only when connect is pressed.
        var serverUrl by rememberSaveable { mutableStateOf("") }

        HomeScreen(
            connectionStatus = connectionStatus,
            isOverlayActive = isOverlayActive,
            isWhisperEnabled = isWhisperEnabled,
            isScoConnected = isScoConnected,
            isListening = isListening,
            liveSpokenText = liveSpokenText,
            latestTactical = latestTactical,
            serverUrl = serverUrl,
            onServerUrlChange = { serverUrl = it },
            onConnectClick = {
                // OkHttp refuses an address that is not a ws:// or http:// URL.
                runCatching { service.setServerUrlAndConnect(serverUrl.trim()) }
                    .onFailure { Toast.makeText(this, it.message, Toast.LENGTH_LONG).show() }
            },
            onToggleOverlay = { toggleOverlay(service) },
            onToggleWhisper = service::toggleWhisper,
            onToggleBluetoothSco = service.bluetoothScoManager::toggleSco,
            onToggleListening = {
                if (isListening || isGranted(Manifest.permission.RECORD_AUDIO)) {
                    // Stopping needs no permission, so a running session always toggles off, even
                    // if the grant was revoked.
                    service.toggleListening()
                } else {
                    // Listening is deferred until the user answers. If the user declines,
                    // listening stays off and nothing else happens.
                    microphonePermission.launch(Manifest.permission.RECORD_AUDIO)
                }
            },
            onSendTurn = { speaker, text -> service.webSocketClient.sendTurn(speaker, text) },
            onResetSession = { service.webSocketClient.resetSession() }
        )
    }

    /**
     * An active overlay can always be turned off. Turning it on needs the draw-over-other-apps
     * grant, which the user gives on a system settings page. After returning from that page, the
     * user must tap the toggle again.
     */
    private fun toggleOverlay(service: CopilotForegroundService) {
        if (service.isOverlayActive.value || Settings.canDrawOverlays(this)) {
            service.toggleOverlay()
        } else {
            Toast.makeText(this, R.string.overlay_permission_hint, Toast.LENGTH_LONG).show()
            startActivity(
                Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName"))
            )
        }
    }

    /**
     * Only reports whether the permission is already held. It never prompts.
     */
    private fun isGranted(permission: String) =
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

    /**
     * Unbinds the connection made in onCreate. copilotService is not cleared here, because
     * onServiceDisconnected is not called for a normal unbind.
     */
    override fun onDestroy() {
        unbindService(serviceConnection)
        super.onDestroy()
    }
}
