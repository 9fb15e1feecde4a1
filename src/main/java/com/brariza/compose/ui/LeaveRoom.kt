/*
 * Closes the room menu, then asks the view model to leave the room whose name was fixed when this
 * action was built.
 */
package com.brariza.compose.ui

import androidx.compose.runtime.MutableState

internal class LeaveRoom(
    private val vm: BerlogaViewModel,
    private val curRoom: String,
    private val showRoomMenu: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showRoomMenu.value = false
        vm.leaveChatRoom(curRoom)
    }
}
