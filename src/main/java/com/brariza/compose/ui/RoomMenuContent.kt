/*
 * Adds the room menu items to a dropdown column: edit for rooms that are not direct messages,
 * leave only for private rooms, and delete always. Each item's click first closes the menu through
 * the shared flag.
 */
package com.brariza.compose.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun ColumnScope.RoomMenuContent(
    curIsDm: Boolean,
    curIsPrivate: Boolean,
    showRoomMenu: MutableState<Boolean>,
    showEditRoomDlg: MutableState<Boolean>,
    vm: BerlogaViewModel,
    curRoom: String,
    editText: @Composable () -> Unit,
    leaveText: @Composable () -> Unit,
    deleteText: @Composable () -> Unit
) {
    // Direct-message rooms cannot be edited
    if (!curIsDm) {
        // remember has no keys, so this action keeps the state objects passed on first
        // composition.
        val onEdit = remember { OpenEditRoom(showRoomMenu, showEditRoomDlg) }
        DropdownMenuItem(text = editText, onClick = onEdit)
    }
    if (curIsPrivate) {
        // The leave and delete actions are rebuilt on every recomposition, so they always use the
        // current room.
        DropdownMenuItem(text = leaveText, onClick = LeaveRoom(vm, curRoom, showRoomMenu))
    }
    DropdownMenuItem(text = deleteText, onClick = DeleteRoom(vm, curRoom, showRoomMenu))
}
