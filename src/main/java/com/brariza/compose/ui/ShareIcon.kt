/*
 * Holds one shared composable lambda that draws the Share icon at a fixed 18dp with the theme's
 * accent tint, labelled for accessibility.
 */
package com.brariza.compose.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.brariza.compose.ui.theme.BerlogaColors

internal object ShareIcon {
    /**
     * It uses the same 18dp size and accent tint as the Download icon, so the two line up when
     * shown side by side.
     */
    internal val content: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Share, contentDescription = "Поделиться", modifier = Modifier.size(18.dp), tint = BerlogaColors.accent)
    }
}
