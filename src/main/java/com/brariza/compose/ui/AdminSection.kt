/*
 * Admin part: server telemetry with logs, users and PC devices.
 */
package com.brariza.compose.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import com.brariza.compose.data.ServerTelemetry

internal fun LazyListScope.adminSection(vm: BerlogaViewModel) {
}

/** Body of the telemetry card; showLogs is remembered here because a new instance comes each time. */
internal class MoreTabCardContent(
    private val telemetry: ServerTelemetry,
    private val vm: BerlogaViewModel
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(p1: ColumnScope) {
    }
}
