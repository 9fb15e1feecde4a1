/*
 * Passes the author's handle to the mention callback.
 */
package com.brariza.compose.ui

import com.brariza.compose.data.ChatMessage

/** Mentions the author of a [ChatMessageCard] message, using `from` when the username is blank. */
internal class ChatMessageMentionAction(
    private val onMentionUser: Function1<String, Unit>,
    private val msg: ChatMessage,
) : Function0<Unit> {
    override fun invoke() {
        // When fromUsername is empty or only whitespace, `from` is sent instead.
        onMentionUser(msg.fromUsername.ifBlank { msg.from })
    }
}
