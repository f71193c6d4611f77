/*
 * The four connection states the WebSocket client publishes.
 */
package com.galbevex.latam.network

enum class ConnectionStatus { DISCONNECTED, CONNECTING, CONNECTED, RECONNECTING }
