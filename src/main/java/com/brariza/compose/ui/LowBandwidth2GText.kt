/*
 * Shows the 2G low-bandwidth label, which adds an on marker and turns amber when the flag is set.
 */
package com.brariza.compose.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.brariza.compose.ui.theme.BerlogaColors

class LowBandwidth2GText(private val vm: BerlogaViewModel) {
    @Composable
    fun RowScope.Content() {
        val label = if (vm.lowBandwidth2G.value) "📶 2G ВКЛ" else "📶 2G"
        // The text and the colour read the same flag, so when it is off the label falls back to
        // muted text colour.
        Text(
            text = label,
            color = if (vm.lowBandwidth2G.value) BerlogaColors.amber else BerlogaColors.textMuted,
            fontSize = 11.sp,
            maxLines = 1
        )
    }
}
