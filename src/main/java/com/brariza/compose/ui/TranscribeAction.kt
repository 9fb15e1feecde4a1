/*
 * Holds one message and passes the whole ChatMessage, not just its id, to vm.transcribeVoiceNote
 * on each call.
 */
package com.brariza.compose.ui

import com.brariza.compose.data.ChatMessage

/**
 * Расшифровка голосового сообщения: зовёт vm.transcribeVoiceNote(m).
 */
class TranscribeAction(
    private val vm: BerlogaViewModel,
    private val m: ChatMessage
) : () -> Unit {
    override fun invoke() {
        vm.transcribeVoiceNote(m)
    }
}
