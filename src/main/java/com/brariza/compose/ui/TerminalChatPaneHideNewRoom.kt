/*
 * Only clears showNewRoom, which closes the new-room UI without creating anything.
 */
package com.brariza.compose.ui

import androidx.compose.runtime.MutableState

internal class TerminalChatPaneHideNewRoom(
    private val showNewRoom: MutableState<Boolean>
): () -> Unit {

    override fun invoke() {
        showNewRoom.value = false
    }
}
