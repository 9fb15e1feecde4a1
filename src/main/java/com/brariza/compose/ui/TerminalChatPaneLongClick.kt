/*
 * Callback that toggles the thumbs-up reaction on message m by passing m.id and the emoji to
 * toggleReaction.
 */
package com.brariza.compose.ui

import com.brariza.compose.data.ChatMessage

internal class TerminalChatPaneLongClick(
    private val vm: BerlogaViewModel,
    private val m: ChatMessage,
) : () -> Unit {
    override fun invoke() = vm.toggleReaction(m.id, "👍")
}
