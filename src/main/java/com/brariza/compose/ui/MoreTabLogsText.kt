/*
 * Renders the server's log text as a composable lambda, in small muted monospace type inside its
 * own vertical scroll.
 */
package com.brariza.compose.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.brariza.compose.data.ServerTelemetry
import com.brariza.compose.ui.theme.BerlogaColors

/** Scrollable monospace log output. */
internal class MoreTabLogsText(
    private val telemetry: ServerTelemetry,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // rememberScrollState keeps the scroll position across recompositions, and because
        // verticalScroll comes before padding, the 8dp padding sits inside the scrolled content
        // and moves with the text.
        Text(
            telemetry.logsText,
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(8.dp),
            color = BerlogaColors.textMuted,
            fontSize = 10.sp,
            fontFamily = FontFamily.Monospace,
        )
    }
}
