/*
 * Draws the "admin" tactical icon in amber, matching the footprint of the other icon lambdas.
 */
package com.brariza.compose.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brariza.compose.ui.theme.BerlogaColors

@Composable
fun AdminTacticalIcon() {
    // Amber instead of accent sets this icon apart, while its 34dp outer square stays the same as
    // the rest.
    StalkerTacticalIcon("admin", tint = BerlogaColors.amber,
        modifier = Modifier.padding(7.dp).size(20.dp))
}
