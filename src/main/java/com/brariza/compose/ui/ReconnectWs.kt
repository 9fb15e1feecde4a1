/*
 * Marks the socket disconnected and schedules one delayed reconnect.
 */
package com.brariza.compose.ui

import kotlinx.coroutines.delay

internal suspend fun BerlogaViewModel.reconnectWs() {
    wsConnected.value = false
    if (isLoggedIn.value && !reconnectPending) {
        // Calls arriving during the 2.5 s wait skip reconnecting.
        reconnectPending = true
        delay(2500)
        reconnectPending = false
        connectWs()
    }
}
