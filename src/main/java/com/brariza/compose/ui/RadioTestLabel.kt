/*
 * Holds a RowScope-receiver composable lambda showing an escaped symbol plus a label at 11sp,
 * small enough to fit compact row slots.
 */
package com.brariza.compose.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal object RadioTestLabel {
    internal val content: @Composable RowScope.() -> Unit = {
        Text(text = "\ud83d\udd0a Рация", fontSize = 11.sp)
    }
}
