/*
 * Draws the "ai" tactical icon, one of the few icons here tinted amber instead of accent.
 */
package com.brariza.compose.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brariza.compose.ui.theme.BerlogaColors

@Composable
fun AiTacticalIcon() {
    // The 7dp outer padding plus the 20dp inner size gives a 34dp touch-free square around the
    // glyph.
    StalkerTacticalIcon("ai", tint = BerlogaColors.amber,
        modifier = Modifier.padding(7.dp).size(20.dp))
}
