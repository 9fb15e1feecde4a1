/*
 * Composable label that shows the view model's current voice room after a microphone emoji.
 */
package com.brariza.compose.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

class VoiceRoomLabel(private val vm: BerlogaViewModel) {
    /**
     * The text stays on one line at 10.5 sp, and long room names end in an ellipsis.
     */
    @Composable fun Label() { Text("🎙️ " + vm.myVoiceRoom.value, fontSize = 10.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) }
}
