/*
 * Draws the "voice" tactical icon in the accent tint, at the same size as the other icon lambdas.
 */
package com.brariza.compose.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brariza.compose.ui.theme.BerlogaColors

@Composable
fun VoiceTacticalIcon() {
    // Padding comes before size, so the glyph stays 20dp while the whole slot takes 7 + 20 + 7 =
    // 34dp per side.
    StalkerTacticalIcon("voice", tint = BerlogaColors.accent,
        modifier = Modifier.padding(7.dp).size(20.dp))
}
