/*
 * Holds a composable lambda with a RowScope receiver, so it can only be invoked inside a Row-based
 * content slot, showing a fixed label.
 */
package com.brariza.compose.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object CloseLabel {
    internal val content: @Composable RowScope.() -> Unit = {
        Text(text = "Закрыть")
    }
}
