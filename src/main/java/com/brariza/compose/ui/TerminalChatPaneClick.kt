/*
 * Callback that stores the whole message m, not only its id, in replyTarget.
 */
package com.brariza.compose.ui

import com.brariza.compose.data.ChatMessage

internal class TerminalChatPaneClick(
    private val vm: BerlogaViewModel,
    private val m: ChatMessage,
) : () -> Unit {
    override fun invoke() {
        vm.replyTarget.value = m
    }
}
