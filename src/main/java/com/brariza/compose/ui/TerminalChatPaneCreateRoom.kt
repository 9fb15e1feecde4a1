/*
 * Creates a room from rName's current text, passing false as the second argument, and then hides
 * the new-room UI by clearing showNewRoom.
 */
package com.brariza.compose.ui

import androidx.compose.runtime.MutableState

internal class TerminalChatPaneCreateRoom(
    private val vm: BerlogaViewModel,
    private val rName: MutableState<String>,
    private val showNewRoom: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        vm.createChatRoom(rName.value, false)
        showNewRoom.value = false
    }
}
