/*
 * Renders one room name from items as a clickable "#name" row in a lazy list, and a click calls
 * selectRoom with that name. The row is green and bold when the name equals currentRoom's value;
 * otherwise it is muted and normal weight. Font size and padding match the "[+NEW]" entry.
 */
package com.brariza.compose.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private class ChatRoomItem(
    private val items: List<String>,
    private val vm: BerlogaViewModel,
) {
    @Composable
    fun LazyItemScope.Content(i: Int) {
        // i must be a valid index into items, or this lookup throws.
        val r = items[i]
        // For example, if currentRoom holds "general", the item "general" gets sel true and the
        // item "random" gets sel false.
        val sel = r == vm.currentRoom.value
        Text(
            "#$r",
            modifier =
                Modifier
                    .clickable { vm.selectRoom(r) }
                    .padding(vertical = 2.dp),
            color = if (sel) TermGreen else TermMuted,
            fontSize = 11.5.sp,
            fontWeight = if (sel) FontWeight.Bold else FontWeight.Normal,
            fontFamily = FontFamily.Monospace,
        )
    }
}

/** Room chip of the Terminal chat's room row; a tap selects the room. */
@Composable
fun LazyItemScope.RoomChip(vm: BerlogaViewModel, room: String) = with(ChatRoomItem(listOf(room), vm)) { Content(0) }
