/*
 * Shows one bold confirmation label; the RowScope receiver means it can only be called inside a
 * row-scoped content lambda.
 */
package com.brariza.compose.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
fun RowScope.AcceptedLabel() {
    // No color is passed, so the text takes the surrounding content color.
    Text("✓ ПРИНЯТО", fontSize = 11.5.sp,
        fontWeight = FontWeight.ExtraBold)
}
