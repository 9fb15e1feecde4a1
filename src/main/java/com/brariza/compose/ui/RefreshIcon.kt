/*
 * Holds one shared composable lambda that draws the default Refresh icon, with a fixed Russian
 * content description that accessibility services read aloud.
 */
package com.brariza.compose.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object RefreshIcon {
    internal val content: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Refresh, contentDescription = "Обновить")
    }
}
