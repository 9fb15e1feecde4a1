/*
 * Closes the room menu, then asks the view model to delete the room; the room string is captured
 * at construction, not read at click.
 */
package com.brariza.compose.ui

import androidx.compose.runtime.MutableState

internal class DeleteRoom(
    private val vm: BerlogaViewModel,
    private val curRoom: String,
    private val showRoomMenu: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showRoomMenu.value = false
        vm.deleteChatRoom(curRoom)
    }
}
