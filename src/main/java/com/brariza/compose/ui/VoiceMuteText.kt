/*
 * Shows a one-line label telling whether the view model reports the microphone as muted.
 */
package com.brariza.compose.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

class VoiceMuteText(private val vm: BerlogaViewModel) {
    @Composable
    fun RowScope.Content() {
        // A true voiceMuted picks the off label and false picks the on label, cut to one line at
        // 11 sp.
        Text(
            if (vm.voiceMuted.value) "🔇 Микро ВЫКЛ" else "🎙️ Микро ВКЛ",
            fontSize = 11.sp,
            maxLines = 1
        )
    }
}
