/*
 * Draws the "storage" tactical icon in amber, matching the footprint of the other icon lambdas.
 */
package com.brariza.compose.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brariza.compose.ui.theme.BerlogaColors

@Composable
fun StorageTacticalIcon() {
    // The modifier order matters: with size before padding the glyph would shrink to 6dp inside a
    // 20dp box.
    StalkerTacticalIcon("storage", tint = BerlogaColors.amber,
        modifier = Modifier.padding(7.dp).size(20.dp))
}
