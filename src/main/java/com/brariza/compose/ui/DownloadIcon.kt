/*
 * Holds one shared composable lambda that draws the Download icon at a fixed 18dp with the theme's
 * accent tint, labelled for accessibility.
 */
package com.brariza.compose.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.brariza.compose.ui.theme.BerlogaColors

internal object DownloadIcon {
    /**
     * The explicit tint replaces the color the icon would otherwise take from its surroundings, so
     * it always renders in the accent color.
     */
    internal val content: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Download, contentDescription = "Скачать", modifier = Modifier.size(18.dp), tint = BerlogaColors.accent)
    }
}
