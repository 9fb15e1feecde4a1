package com.brariza.compose.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsScreensKt104 {
    internal val lambda1: @Composable () -> Unit = {
        Text(text = "Спросить Призрака...")
    }
}
