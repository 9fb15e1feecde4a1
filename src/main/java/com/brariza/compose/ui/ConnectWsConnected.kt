/*
 * Marks the websocket as connected; reconnectWs resets this flag to false.
 */
package com.brariza.compose.ui

internal fun BerlogaViewModel.connectWsConnected() {
    wsConnected.value = true
}
