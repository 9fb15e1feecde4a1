/*
 * Draws the "browser" tactical icon in the accent tint, with the shared icon padding and size.
 */
package com.brariza.compose.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brariza.compose.ui.theme.BerlogaColors

@Composable
fun BrowserTacticalIcon() {
    // Padding comes first, so the 20dp glyph is centered in a 34dp square rather than padded
    // inside 20dp.
    StalkerTacticalIcon("browser", tint = BerlogaColors.accent,
        modifier = Modifier.padding(7.dp).size(20.dp))
}
