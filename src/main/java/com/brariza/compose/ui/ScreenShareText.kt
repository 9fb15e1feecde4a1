/*
 * Shows the screen-share label, which switches to a red stop label while the view model reports
 * screen streaming.
 */
package com.brariza.compose.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.brariza.compose.ui.theme.BerlogaColors

class ScreenShareText(private val vm: BerlogaViewModel) {
    @Composable
    fun RowScope.Content() {
        // The text and the colour both follow isStreamingScreen, the same flag ScreenShareToggle
        // checks to decide whether a click stops streams.
        Text(
            if (vm.isStreamingScreen.value) "⏹️ Стоп экран" else "📺 Экран",
            color = if (vm.isStreamingScreen.value) BerlogaColors.red else BerlogaColors.textPrimary,
            fontSize = 11.sp,
            maxLines = 1
        )
    }
}
