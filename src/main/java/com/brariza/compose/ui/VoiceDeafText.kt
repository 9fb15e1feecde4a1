/*
 * Shows a one-line label telling whether the view model reports incoming sound as deafened.
 */
package com.brariza.compose.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

class VoiceDeafText(private val vm: BerlogaViewModel) {
    @Composable
    fun RowScope.Content() {
        // A true voiceDeaf selects the off label and false selects the on label.
        Text(
            if (vm.voiceDeaf.value) "🔇 Звук ВЫКЛ" else "🎧 Звук ВКЛ",
            fontSize = 11.sp,
            maxLines = 1
        )
    }
}
