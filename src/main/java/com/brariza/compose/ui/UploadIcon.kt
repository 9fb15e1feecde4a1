/*
 * Holds one shared composable lambda that draws the default UploadFile icon, with a fixed Russian
 * content description that accessibility services read aloud.
 */
package com.brariza.compose.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.UploadFile
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object UploadIcon {
    internal val content: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.UploadFile, contentDescription = "Загрузить")
    }
}
