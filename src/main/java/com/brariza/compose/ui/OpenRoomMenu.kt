/*
 * Shows the room menu by setting its shared visibility flag to true.
 */
package com.brariza.compose.ui

import androidx.compose.runtime.MutableState

internal class OpenRoomMenu(private val showRoomMenu: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showRoomMenu.value = true
    }
}
