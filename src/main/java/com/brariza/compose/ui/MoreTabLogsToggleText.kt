/*
 * Renders a toggle button's label as a composable RowScope lambda whose text depends on the shared
 * showLogs state.
 */
package com.brariza.compose.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

/** Button label that flips between "show" and "hide" server logs. */
internal class MoreTabLogsToggleText(
    private val showLogs: MutableState<Boolean>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // Reading showLogs.value during composition makes the label recompose each time the state
        // flips.
        Text(
            if (showLogs.value) "Скрыть логи сервера" else "📜 Показать логи сервера",
            fontSize = 11.5.sp,
        )
    }
}
