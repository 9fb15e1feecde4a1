/*
 * Puts the message text on the clipboard, notifies the caller, then hides the react menu.
 */
package com.brariza.compose.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import com.brariza.compose.data.ChatMessage

/** Copies the message text and closes the react menu of [ChatMessageCard]. */
internal class ChatMessageCopyAction(
    private val clip: ClipboardManager,
    private val msg: ChatMessage,
    private val onCopied: Function0<Unit>,
    private val showReactMenu: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        // The plain text is wrapped in an AnnotatedString because ClipboardManager.setText takes
        // that type.
        clip.setText(AnnotatedString(msg.text))
        // Runs only after setText returns, so the notice follows the copy.
        onCopied()
        showReactMenu.value = false
    }
}
