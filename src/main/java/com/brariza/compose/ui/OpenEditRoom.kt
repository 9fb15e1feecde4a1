/*
 * Swaps the room menu for the edit-room dialog by clearing the menu flag before setting the dialog
 * flag.
 */
package com.brariza.compose.ui

import androidx.compose.runtime.MutableState

internal class OpenEditRoom(
    private val showRoomMenu: MutableState<Boolean>,
    private val showEditRoomDlg: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showRoomMenu.value = false
        showEditRoomDlg.value = true
    }
}
