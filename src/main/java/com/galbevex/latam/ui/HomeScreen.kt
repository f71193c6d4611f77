/*
 * Builds the app's home screen as a dark, vertically scrolling column of five cards: connection,
 * overlay and audio controls, continuous capture, latest tactical response, and manual turn
 * simulation. Nearly all state arrives through parameters and every user action goes back out
 * through callbacks, so the caller owns connection, overlay, audio and session state. The only
 * state kept here is the manual turn text and the selected speaker, and both are passed to
 * TurnCard together with setters that write back into this screen.
 */
package com.galbevex.latam.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.galbevex.latam.network.ConnectionStatus
import com.galbevex.latam.network.TacticalData

/**
 * Callers can leave out isListening, liveSpokenText and onToggleListening. In that case the
 * capture card receives false, an empty string and a callback that does nothing. liveSpokenText is
 * nullable, so a caller may also pass null explicitly.
 */
@Composable
fun HomeScreen(
    connectionStatus: ConnectionStatus,
    isOverlayActive: Boolean,
    isWhisperEnabled: Boolean,
    isScoConnected: Boolean,
    isListening: Boolean = false,
    liveSpokenText: String? = "",
    latestTactical: TacticalData?,
    serverUrl: String,
    onServerUrlChange: (String) -> Unit,
    onConnectClick: () -> Unit,
    onToggleOverlay: () -> Unit,
    onToggleWhisper: (Boolean) -> Unit,
    onToggleBluetoothSco: () -> Unit,
    onToggleListening: () -> Unit = {},
    onSendTurn: (String, String) -> Unit,
    onResetSession: () -> Unit
) {
    // Remembered so that the scroll position survives recomposition. It is read only by the
    // verticalScroll modifier on the Column below.
    val scrollState = rememberScrollState()

    // Texto del turno manual
    var customTurnText by remember { mutableStateOf("") }

    // Selector de turno
    var selectedSpeaker by remember { mutableStateOf("CLIENTE") }

    // The Column's modifier order matters. The Scaffold padding comes first, which keeps the
    // content clear of the top bar, and verticalScroll follows it. The 16.dp padding is applied
    // after the scroll, so it sits inside the scrolled content and moves with it instead of
    // staying as a fixed margin.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { TopBarTitle(connectionStatus) },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color(0xFF121418)
                )
            )
        },
        containerColor = Color(0xFF0C0E12)
    ) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .verticalScroll(scrollState)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // 1. Panel de Conexión
            Card(
                colors = CardDefaults.cardColors(containerColor = Color(0xFF161920)),
                shape = RoundedCornerShape(16.dp)
            ) {
                // The URL field is controlled by the caller. Each edit reaches the caller through
                // onServerUrlChange, and only the serverUrl it passes back is shown.
                ConnectionCard(
                    serverUrl = serverUrl,
                    onServerUrlChange = onServerUrlChange,
                    onConnectClick = onConnectClick
                )
            }

            // 2. Panel de Control de Overlay + Toggle Whisper
            Card(
                colors = CardDefaults.cardColors(containerColor = Color(0xFF161920)),
                shape = RoundedCornerShape(16.dp)
            ) {
                // Each state flag is passed together with its own toggle callback. The caller
                // flips the state, and the card then shows whatever values come back in the next
                // recomposition.
                ControlsCard(
                    isOverlayActive = isOverlayActive,
                    onToggleOverlay = onToggleOverlay,
                    isWhisperEnabled = isWhisperEnabled,
                    onToggleWhisper = onToggleWhisper,
                    isScoConnected = isScoConnected,
                    onToggleBluetoothSco = onToggleBluetoothSco
                )
            }

            // 3. Panel de Captura Continua
            Card(
                colors = CardDefaults.cardColors(containerColor = Color(0xFF161920)),
                shape = RoundedCornerShape(16.dp)
            ) {
                // liveSpokenText is forwarded as received, including null or the empty-string
                // default.
                ListeningCard(
                    isListening = isListening,
                    onToggleListening = onToggleListening,
                    liveSpokenText = liveSpokenText
                )
            }

            // 4. Última Respuesta Táctica
            Card(
                colors = CardDefaults.cardColors(containerColor = Color(0xFF161920)),
                shape = RoundedCornerShape(16.dp)
            ) {
                // latestTactical is passed exactly as received, and it may be null.
                TacticalCard(latestTactical)
            }

            // 5. Simulador Manual de Turnos
            Card(
                colors = CardDefaults.cardColors(containerColor = Color(0xFF161920)),
                shape = RoundedCornerShape(16.dp)
            ) {
                // customTurnText and selectedSpeaker are held with remember rather than
                // rememberSaveable. They therefore survive recomposition but are reset to an empty
                // string and "CLIENTE" when the activity is recreated.
                TurnCard(
                    onResetSession = onResetSession,
                    onSendTurn = onSendTurn,
                    customTurnText = customTurnText,
                    onCustomTurnTextChange = { customTurnText = it },
                    selectedSpeaker = selectedSpeaker,
                    onSelectedSpeakerChange = { selectedSpeaker = it }
                )
            }
        }
    }
}
