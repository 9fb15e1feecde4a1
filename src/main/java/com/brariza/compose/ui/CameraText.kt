/*
 * Shows the camera label, which turns red with a stop icon while the view model reports camera
 * streaming.
 */
package com.brariza.compose.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.brariza.compose.ui.theme.BerlogaColors

class CameraText(private val vm: BerlogaViewModel) {
    @Composable
    fun RowScope.Content() {
        // Only the icon changes between states while the word stays the same, so the colour
        // carries most of the difference.
        Text(
            if (vm.isStreamingCam.value) "⏹️ Камера" else "📹 Камера",
            color = if (vm.isStreamingCam.value) BerlogaColors.red else BerlogaColors.textPrimary,
            fontSize = 11.sp,
            maxLines = 1
        )
    }
}
