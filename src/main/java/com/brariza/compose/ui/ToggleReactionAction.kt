/*
 * Binds one message so the reaction picker passes just the emoji string, and both the message id
 * and the emoji go to vm.toggleReaction.
 */
package com.brariza.compose.ui

import com.brariza.compose.data.ChatMessage

/**
 * Переключение реакции на сообщение: принимает emoji и зовёт vm.toggleReaction(m.id, emoji).
 */
class ToggleReactionAction(
    private val vm: BerlogaViewModel,
    private val m: ChatMessage
) : (String) -> Unit {
    override fun invoke(emoji: String) {
        vm.toggleReaction(m.id, emoji)
    }
}
