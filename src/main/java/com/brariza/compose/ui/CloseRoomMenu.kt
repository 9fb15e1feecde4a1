/*
 * Hides the room menu by clearing its shared visibility flag.
 */
package com.brariza.compose.ui

import androidx.compose.runtime.MutableState

internal class CloseRoomMenu(private val showRoomMenu: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showRoomMenu.value = false
    }
}
