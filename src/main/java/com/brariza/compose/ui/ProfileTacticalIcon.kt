/*
 * Draws the "profile" tactical icon in the accent tint, with the shared icon padding and size.
 */
package com.brariza.compose.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brariza.compose.ui.theme.BerlogaColors

@Composable
fun ProfileTacticalIcon() {
    // The 7dp padding wraps the 20dp size, so each side of the slot measures 7 + 20 + 7 = 34dp.
    StalkerTacticalIcon("profile", tint = BerlogaColors.accent,
        modifier = Modifier.padding(7.dp).size(20.dp))
}
