/*
 * Sets the Wake-on-LAN status text to an error that includes the exception's message.
 */
package com.brariza.compose.ui

/**
 * Статус при ошибке отправки Wake-on-LAN.
 */
internal class WolErrorStatus(
    private val model: BerlogaViewModel,
    private val e: Exception,
) {
    fun run() {
        model.wolStatus.value = "Ошибка WoL: ${e.message}"
    }
}
