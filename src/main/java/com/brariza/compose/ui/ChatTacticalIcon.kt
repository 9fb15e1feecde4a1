/*
 * Draws the "chat" tactical icon in the accent tint, with the shared icon padding and size.
 */
package com.brariza.compose.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brariza.compose.ui.theme.BerlogaColors

@Composable
fun ChatTacticalIcon() {
    // The 7dp padding sits outside the 20dp size, so the icon occupies a 34dp square in its
    // parent.
    StalkerTacticalIcon("chat", tint = BerlogaColors.accent,
        modifier = Modifier.padding(7.dp).size(20.dp))
}
