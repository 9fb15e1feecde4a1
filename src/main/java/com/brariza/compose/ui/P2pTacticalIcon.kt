/*
 * Draws the "p2p" tactical icon in the accent tint, with the shared icon padding and size.
 */
package com.brariza.compose.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brariza.compose.ui.theme.BerlogaColors

@Composable
fun P2pTacticalIcon() {
    // The icon key is passed as a plain string, so a typo only shows up when StalkerTacticalIcon
    // looks it up.
    StalkerTacticalIcon("p2p", tint = BerlogaColors.accent,
        modifier = Modifier.padding(7.dp).size(20.dp))
}
