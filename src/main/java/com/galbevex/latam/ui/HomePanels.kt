/*
 * Provides stateless card composables for the home screen. Each card draws only the values passed
 * in and reports user actions through callbacks, leaving all state to the caller. TopBarTitle
 * turns the connection status into a colored dot plus the enum's name. The cards share
 * PanelModifier and PanelTitle for a common layout, and each covers one task of the session, from
 * entering the socket address to sending a typed turn.
 */
package com.galbevex.latam.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galbevex.latam.R
import com.galbevex.latam.network.ConnectionStatus
import com.galbevex.latam.network.TacticalData

/**
 * Secondary text color for hints, labels and the live transcript.
 */
private val MutedText = Color(0xFF9AA3B2)
/**
 * Every card uses this: full width with uniform padding. Modifiers are immutable, so one instance
 * can be shared.
 */
private val PanelModifier = Modifier.fillMaxWidth().padding(16.dp)

@Composable
fun TopBarTitle(connectionStatus: ConnectionStatus) {
    // The when is an expression with no else branch, so a new ConnectionStatus constant must get a
    // color here before this compiles. Connecting and reconnecting share one color.
    val statusColor = when (connectionStatus) {
        ConnectionStatus.CONNECTED -> Color(0xFF66BB6A)
        ConnectionStatus.CONNECTING, ConnectionStatus.RECONNECTING -> Color(0xFFFFD54F)
        ConnectionStatus.DISCONNECTED -> Color(0xFFEF5350)
    }
    Column {
        Text(stringResource(R.string.app_name), fontWeight = FontWeight.Bold, fontSize = 18.sp)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(8.dp).background(statusColor, CircleShape))
            // Shows the constant's name as it is, for example RECONNECTING. The tests find the
            // status by this exact text.
            Text(connectionStatus.name, color = statusColor, fontSize = 12.sp, modifier = Modifier.padding(start = 6.dp))
        }
    }
}

@Composable
private fun PanelTitle(text: String) {
    Text(text, fontWeight = FontWeight.Bold, fontSize = 16.sp)
}

@Composable
fun ConnectionCard(serverUrl: String, onServerUrlChange: (String) -> Unit, onConnectClick: () -> Unit) {
    Column(PanelModifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        PanelTitle("Conexión al backend")
        OutlinedTextField(
            value = serverUrl,
            onValueChange = onServerUrlChange,
            label = { Text("URL del WebSocket") },
            placeholder = { Text("ws://host:puerto") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        // A blank or whitespace-only address disables the button, so onConnectClick never receives
        // a blank string.
        Button(onClick = onConnectClick, enabled = serverUrl.isNotBlank()) { Text("Conectar") }
    }
}

/** A labelled switch; the whole row toggles it. */
@Composable
private fun SwitchRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // Making the whole row toggleable lets taps on the label count too, and accessibility sees the
    // row as one switch.
    Row(
        Modifier.fillMaxWidth().toggleable(checked, role = Role.Switch, onValueChange = onCheckedChange),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, modifier = Modifier.weight(1f))
        // A null onCheckedChange makes the Switch display-only, so a tap reaches the row's
        // toggleable and fires the callback once.
        Switch(checked = checked, onCheckedChange = null)
    }
}

@Composable
fun ControlsCard(
    isOverlayActive: Boolean,
    onToggleOverlay: () -> Unit,
    isWhisperEnabled: Boolean,
    onToggleWhisper: (Boolean) -> Unit,
    isScoConnected: Boolean,
    onToggleBluetoothSco: () -> Unit
) {
    Column(PanelModifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        PanelTitle("Controles")
        // The overlay and SCO callbacks ignore the new value, because the caller flips that state
        // itself. The whisper callback receives the requested value.
        SwitchRow("HUD flotante", isOverlayActive) { onToggleOverlay() }
        SwitchRow("Susurro de consejos", isWhisperEnabled, onToggleWhisper)
        // The switch shows the link state the system reports, not the request. It can stay off
        // after a tap until a headset connects.
        SwitchRow("Audífono Bluetooth", isScoConnected) { onToggleBluetoothSco() }
    }
}

@Composable
fun ListeningCard(isListening: Boolean, onToggleListening: () -> Unit, liveSpokenText: String?) {
    Column(PanelModifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        PanelTitle("Escucha continua")
        Button(onClick = onToggleListening) {
            Text(if (isListening) "Detener escucha" else "Iniciar escucha")
        }
        // Null, empty or blank partial text shows nothing, so the line disappears between phrases.
        if (!liveSpokenText.isNullOrBlank()) {
            Text(liveSpokenText, fontStyle = FontStyle.Italic, color = MutedText)
        }
    }
}

@Composable
fun TacticalCard(latestTactical: TacticalData?) {
    Column(PanelModifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        PanelTitle("Última respuesta táctica")
        // Until any advice arrives, only the waiting hint shows. return@Column ends the lambda
        // early.
        if (latestTactical == null) {
            Text(stringResource(R.string.cue_waiting), color = MutedText)
            return@Column
        }
        // Any field of the advice may be null. Category and cue fall back to placeholder text,
        // while the script, author and error lines are left out.
        Text(latestTactical.category ?: "SIN CATEGORÍA", color = MutedText, fontWeight = FontWeight.Bold, fontSize = 12.sp)
        Text(latestTactical.cue ?: "Sin intervención", fontWeight = FontWeight.Bold, fontSize = 18.sp)
        latestTactical.script?.let { Text("\"$it\"", fontStyle = FontStyle.Italic) }
        latestTactical.authorRef?.let { Text("Autor: $it", color = MutedText, fontSize = 12.sp) }
        latestTactical.error?.let { Text("Error: $it", color = Color(0xFFEF5350)) }
    }
}

@Composable
fun TurnCard(
    onResetSession: () -> Unit,
    onSendTurn: (String, String) -> Unit,
    customTurnText: String,
    onCustomTurnTextChange: (String) -> Unit,
    selectedSpeaker: String,
    onSelectedSpeakerChange: (String) -> Unit
) {
    Column(PanelModifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        PanelTitle("Simulador de turnos")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The chips work as a single choice: the caller's selectedSpeaker decides which one is
            // marked, and a click reports that chip's label.
            listOf("CLIENTE", "VENDEDOR").forEach { speaker ->
                FilterChip(
                    selected = selectedSpeaker == speaker,
                    onClick = { onSelectedSpeakerChange(speaker) },
                    label = { Text(speaker) }
                )
            }
        }
        OutlinedTextField(
            value = customTurnText,
            onValueChange = onCustomTurnTextChange,
            label = { Text("Frase del turno") },
            modifier = Modifier.fillMaxWidth()
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Sends the trimmed text, then clears the field through the caller. The button is
            // disabled for blank text, so a whitespace-only turn is never sent.
            Button(
                onClick = {
                    onSendTurn(selectedSpeaker, customTurnText.trim())
                    onCustomTurnTextChange("")
                },
                enabled = customTurnText.isNotBlank()
            ) { Text("Enviar turno") }
            // Reset is always enabled and needs no text.
            OutlinedButton(onClick = onResetSession) { Text("Reiniciar sesión") }
        }
    }
}
