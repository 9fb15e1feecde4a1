/*
 * Sets the Wake-on-LAN status text shown after the packet has been sent.
 */
package com.brariza.compose.ui

/**
 * Статус после успешной отправки Magic Packet.
 */
internal class WolSentStatus(
    private val model: BerlogaViewModel,
) {
    fun run() {
        model.wolStatus.value = "⚡ Magic Packet отправлен"
    }
}
