/*
 * Holds one shared composable lambda that draws the FolderZip icon at a fixed 18dp with the
 * theme's amber tint, labelled for accessibility.
 */
package com.brariza.compose.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FolderZip
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.brariza.compose.ui.theme.BerlogaColors

internal object ZipIcon {
    /**
     * The explicit size overrides the icon's default dimension, so this icon keeps an 18dp
     * footprint wherever the lambda is placed.
     */
    internal val content: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.FolderZip, contentDescription = "ZIP", modifier = Modifier.size(18.dp), tint = BerlogaColors.amber)
    }
}
