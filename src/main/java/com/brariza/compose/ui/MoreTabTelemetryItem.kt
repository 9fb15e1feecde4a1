/*
 * Wraps telemetry in an amber-bordered dark card used as a lazy list item, while
 * MoreTabCardContent builds the card body from the same telemetry and view model.
 */
package com.brariza.compose.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.brariza.compose.data.ServerTelemetry
import com.brariza.compose.ui.theme.BerlogaColors

/** LazyItemScope-aware card showing server telemetry. */
internal class MoreTabTelemetryItem(
    private val telemetry: ServerTelemetry,
    private val vm: BerlogaViewModel,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // The content lambda is a fresh MoreTabCardContent instance on every recomposition, handed
        // telemetry and vm unchanged.
        Card(
            shape = RoundedCornerShape(14.dp),
            colors = CardDefaults.cardColors(containerColor = BerlogaColors.cardDark),
            border = BorderStroke(1.dp, BerlogaColors.amber),
            content = MoreTabCardContent(telemetry, vm),
        )
    }
}
