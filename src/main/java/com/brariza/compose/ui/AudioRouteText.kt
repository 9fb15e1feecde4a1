/*
 * Turns the view model's audio route mode string into a one-line label.
 */
package com.brariza.compose.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

class AudioRouteText(private val vm: BerlogaViewModel) {
    @Composable
    fun RowScope.Content() {
        // Only the exact strings earpiece, bluetooth and speaker get their own labels, and any
        // other value shows the automatic label.
        val label = when (vm.audioRouteMode.value) {
            "earpiece" -> "📞 У уха"
            "bluetooth" -> "🎧 Bluetooth"
            "speaker" -> "🔊 Динамик"
            else -> "🔄 Авто звук"
        }
        Text(text = label, fontSize = 11.sp, maxLines = 1)
    }
}
