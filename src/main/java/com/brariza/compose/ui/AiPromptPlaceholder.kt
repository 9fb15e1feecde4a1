package com.brariza.compose.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object AiPromptPlaceholder {
    internal val content: @Composable () -> Unit = {
        Text(text = "Спросить Призрака...")
    }
}
