/*
 * Holds one shared composable lambda that draws the Send icon; its AutoMirrored variant flips
 * under right-to-left layout direction.
 */
package com.brariza.compose.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object SendIcon {
    internal val content: @Composable () -> Unit = {
        Icon(imageVector = Icons.AutoMirrored.Filled.Send, contentDescription = "Отправить")
    }
}
