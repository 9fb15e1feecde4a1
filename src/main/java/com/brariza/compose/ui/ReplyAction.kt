/*
 * Captures one message when it is built, and each tap stores that message in vm.replyTarget,
 * replacing any earlier reply target.
 */
package com.brariza.compose.ui

import com.brariza.compose.data.ChatMessage

/**
 * Кнопка «Ответить»: делает сообщение m целью ответа в vm.replyTarget.
 */
class ReplyAction(
    private val vm: BerlogaViewModel,
    private val m: ChatMessage
) : () -> Unit {
    override fun invoke() {
        vm.replyTarget.value = m
    }
}
