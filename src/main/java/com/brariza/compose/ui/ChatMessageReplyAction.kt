/*
 * Calls the reply callback, then hides the react menu through the shared state.
 */
package com.brariza.compose.ui

import androidx.compose.runtime.MutableState

/** Replies and closes the react menu of [ChatMessageCard]. */
internal class ChatMessageReplyAction(
    private val onReply: Function0<Unit>,
    private val showReactMenu: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        onReply()
        showReactMenu.value = false
    }
}
